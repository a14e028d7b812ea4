/*
 * Supplies TLS sockets to the commons-httpclient connection layer. Every createSocket variant
 * takes its factory from one SSLContext that the instance builds on first use and then reuses, and
 * it limits the socket's enabled protocols to those in myProtocols before returning it. If
 * building the context fails, the error is logged and rethrown as a RuntimeException.
 */
package it.jrc.emmutils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.log4j.Logger;

/**
 * Factory to generate and initialize SSLContext and SocketFactory objects. Certificates are verified by the platform's default trust managers.<br>
 * To avoid multiple Keystore handling, a SSLContext factory has been introduced.
 */
public class SimpleSSLProtocolSocketFactory implements SecureProtocolSocketFactory {
	private static final Logger logger = Logger.getLogger(SimpleSSLProtocolSocketFactory.class);
	private SSLContext sslcontext = null;
	/**
	 * Protocols enabled on every socket this class returns; only TLSv1.2 is listed.
	 */
	private static String[] myProtocols = new String[] { "TLSv1.2" };
	
	/**
	 * Constructor for SimpleSSLProtocolSocketFactory.
	 */
	public SimpleSSLProtocolSocketFactory() {
		super();
        logger.debug("SimpleSSLProtocolSocketFactory constructed");
	}

	
	private static SSLContext createSimpleSSLContext() {
        try {
            // Create a simple SSLContext but don't handle the keystore
    	    SSLContext context = SSLContext.getInstance("SSL");
    	    // Passing null for all three arguments makes JSSE use its default key managers, trust
    	    // managers and random source.
    	    context.init(
                null, 
                null, 
                null);
    	    return context;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        	// Checked failures such as an unknown algorithm become unchecked here, and only the
        	// exception's text is kept, not the exception as a cause.
        	throw new RuntimeException(e.toString());
        }
	}

	/**
	 * The context is built on the first call and kept in the field, so all sockets from this
	 * instance share it.
	 */
	private SSLContext getSSLContext() {
		if (this.sslcontext == null) {
			this.sslcontext = createSimpleSSLContext();
		}
		return this.sslcontext;
	}


	public Socket createSocket(
		String host,
		int port,
		InetAddress clientHost,
		int clientPort)
		throws IOException, UnknownHostException {
        logger.debug("create socket: host:" + host + "; port:" + port + "; clientHost:" + clientHost + "; clientPort:" + clientPort);
		SSLSocket socket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
		// The handshake starts only on first I/O or an explicit startHandshake, so restricting
		// protocols here still takes effect.
		socket.setEnabledProtocols(myProtocols);
		return socket;
	}
	
	
	public Socket createSocket(
		final String host,
		final int port,
		final InetAddress localAddress,
		final int localPort,
		final HttpConnectionParams params)
		throws IOException, UnknownHostException, ConnectTimeoutException {
        logger.debug("create socket: host:" + host + "; port:" + port + "; localAddress:" + localAddress + "; localPort:" + localPort);
		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null");
		}
		// A timeout of 0 means no connect limit, so the plain connecting factory call is used.
		int timeout = params.getConnectionTimeout();
		SocketFactory socketfactory = getSSLContext().getSocketFactory();
		if (timeout == 0) {
			SSLSocket socket = (SSLSocket) socketfactory.createSocket(host, port, localAddress, localPort);
			socket.setEnabledProtocols(myProtocols);
			return socket;
		} else {
			// The socket is created unconnected so that connect can honour the timeout; with 5000
			// it fails if not connected within 5 seconds.
			SSLSocket socket = (SSLSocket) socketfactory.createSocket();
			socket.setEnabledProtocols(myProtocols);
			SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
			SocketAddress remoteaddr = new InetSocketAddress(host, port);
			// A localPort of 0 lets the system choose a free port.
			socket.bind(localaddr);
			socket.connect(remoteaddr, timeout);
			return socket;
		}
	}


	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        logger.debug("create socket: host" + host + "; port:" + port);
		SSLSocket socket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(host, port);
		socket.setEnabledProtocols(myProtocols);
		return socket;
	}


	public Socket createSocket(
		Socket socket,
		String host,
		int port,
		boolean autoClose)
		throws IOException, UnknownHostException {
	    logger.debug("create socket: host:" + host + "; port:" + port + "; autoClose:" + autoClose);
		// Layers TLS over an already connected socket; with autoClose true, closing the returned
		// socket also closes the one passed in.
		SSLSocket sslSocket = (SSLSocket) getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		sslSocket.setEnabledProtocols(myProtocols);
		return sslSocket;
	}
}
