/*
 * Builds and hands out the shared Apache HttpClient instances used for fetching pages, either
 * direct or through one or more HTTP proxies. A static initializer first reads tuning values, user
 * agents and proxy definitions from a properties or XML file. It then builds one pooled connection
 * manager and a request config from those values. Both the direct client and every proxy client
 * are created on that same pool, so the total and per-route limits cover all traffic. Proxy
 * definitions found while parsing are queued and only turned into clients once the pool and
 * request config exist.
 */
package it.jrc.emmutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamConfig {

	/**
	 * Created once in the static initializer; every client built here, direct or proxied, is wired
	 * to this pool.
	 */
	private static PoolingHttpClientConnectionManager connectionManager; //a connection manager can be shared by multiple HTTPClients...
	private static RequestConfig requestConfig;
	private static CloseableHttpClient httpClient;
	private static class Proxy{
		
		CloseableHttpClient proxyClient;
		String[] excludeFromProxy;
		public Proxy(String proxyHost, 
				String proxyPort, 
				String noProxy, 
				String username, 
				String password
				) 
		{
			
			if (noProxy != null) {
				StringTokenizer st = new StringTokenizer(noProxy, ",");
				int nTokens = st.countTokens();
				excludeFromProxy = new String[nTokens];
				int n = 0;
				while (st.hasMoreTokens()) {
					excludeFromProxy[n++] = st.nextToken().trim();
					logger.info("exclude:" + excludeFromProxy[n - 1]);
				}
			}
			int port = 80;
			try {
				port = new Integer(proxyPort);
			} catch (Exception ie) {
			}
			HttpClientBuilder proxycb = HttpClients.custom();
			HttpHost pHost = new HttpHost(proxyHost, port);
			logger.info("set proxyhost to " + proxyHost + ":" + port);
			proxycb.setConnectionManager(connectionManager);
			proxycb.setDefaultRequestConfig(requestConfig);
			proxycb.setProxy(pHost);
			if (username != null && !username.equals("") && password != null) {
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				credsProvider.setCredentials(
						new AuthScope(proxyHost, port), 
						new UsernamePasswordCredentials(username, password));
				proxycb.setDefaultCredentialsProvider(credsProvider);
				logger.info("set username to " + username);
			} 		
			proxyClient = proxycb.build();
		}
		
		CloseableHttpClient getClient(String host) {
			if (excludeFromProxy == null) return proxyClient;
			CloseableHttpClient client = null;
			try{
				InetAddress addr = InetAddress.getByName(host);
				int n = 0;
				while (n < excludeFromProxy.length && ! addr.getHostAddress().startsWith(excludeFromProxy[n++])) {
				}
				if (n == excludeFromProxy.length) client = proxyClient;
			}catch(Exception e){
				logger.error("could not get the InetAddress for {}",host);
			}catch(Throwable e){
				
			}
			return client;
		}
	}

	/**
	 * Clients that route through a proxy; getClientForHost picks one at random when there is more
	 * than one, and an empty list means all requests go direct.
	 */
	private static ArrayList<CloseableHttpClient> proxyClients = new ArrayList<CloseableHttpClient>();
	/**
	 * Each entry is {host, port, username, password}, queued while parsing config because
	 * makeProxyClient needs connectionManager and requestConfig, which do not exist yet at that
	 * point.
	 */
	private static ArrayList<String[]> pendingProxies = new ArrayList<String[]>();
	/**
	 * Address prefixes such as "10." that getClientForHost compares against the resolved IP of a
	 * host; null means no host is checked and every host may be proxied.
	 */
	private static String[] excludeFromProxy;
	/**
	 * Filled from config; if nothing is configured, the static initializer adds USER_AGENT so
	 * getUserAgent never sees an empty list.
	 */
	private static ArrayList<String> UserAgents = new ArrayList<String>();
	/**
	 * Timeouts are in milliseconds, as passed to RequestConfig.
	 */
	private static int socketTimeOut = 30 * 1000;
	private static int connectionTimeOut = 30 * 1000;
	private static int connectionManagerTimeOut = 10 * 1000;
	private static int maxTotalConnections = 1000;
	private static int maxRouteConnections = 50;
	/**
	 * Recomputed whenever maxTotalConnections is read from config; with the default of 1000 this
	 * is 800.
	 */
	private static int totalConnectionsHWM = (int)(maxTotalConnections*0.8);
	/**
	 * Counts calls to getClientForHost since the last idle-connection sweep.
	 */
	private static int requestCount = 0;

	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.0; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0";
	private static Logger logger = LogManager.getLogger("it.jrc.emmutils.HTTPStreamConfig");
	private static final boolean DEBUG = false;

	static {

		logger.info("HTTPStreamConfig static initializer started");

		Properties properties = new Properties();
		// Lookup order is conf/httpclient.properties, ./httpclient.properties,
		// conf/httpclient.xml, ./httpclient.xml; the first file that exists wins and the XML files
		// are only tried when no properties file is found.
		File propertiesFile = new File("conf/httpclient.properties");
		logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
		if (!propertiesFile.exists()) {
			propertiesFile = new File("httpclient.properties");
			logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
		}
		if (propertiesFile.exists()) {
			initFromProperties(propertiesFile);
		} else {
			propertiesFile = new File("conf/httpclient.xml");
			logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
			if (!propertiesFile.exists()) {
				propertiesFile = new File("httpclient.xml");
				logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
			}
			if (propertiesFile.exists()) {
				initFromXML(propertiesFile);
			} else {
				logger.info("no properties file found");
			}
		}
		// Also covers the case where no config file is found or it holds no UserAgent entry.
		if (UserAgents.size() == 0) {
			UserAgents.add(USER_AGENT);
		}

		//make a connection mgr to connect to https sites
		try {
			SSLContextBuilder builder = SSLContexts.custom();
			
			// A null keystore makes the builder use the default trust store; returning false from
			// this strategy leaves the decision on the chain to the default trust manager.
			builder.loadTrustMaterial(null, new TrustStrategy () {
				
				@Override
				public boolean isTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
					logger.debug("isTrusted called with certificate chain. authType={}",authType);
					return false;
				}
			});
			
			SSLContext sslContext = builder.build();
			// The hostname verifier only adds debug logging and delegates every overload to the
			// browser-compatible verifier.
			SSLConnectionSocketFactory sslsf = 
				new SSLConnectionSocketFactory(sslContext, null, null,
						new X509HostnameVerifier () {

					@Override
					public void verify(String host, SSLSocket ssl)
					throws IOException {
						logger.debug("verify(String host, SSLSocket ssl)");
						SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, ssl);
					}

					@Override
					public void verify(String host, X509Certificate cert)
					throws SSLException {
						logger.debug("verify(String host, X509Certificate cert)");
						SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cert);
					}
					
					@Override
					public void verify(String host, String[] cns, String[] subjectAlts)
					throws SSLException {
						logger.debug("verify(String host, String[] cns, String[] subjectAlts)");
						SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cns, subjectAlts);
					}

					@Override
					public boolean verify(String s, SSLSession sslSession) { 
						logger.debug("verify(String s, SSLSession sslSession)");
						return SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(s, sslSession);
					} 
										});
			ConnectionSocketFactory sf = new PlainConnectionSocketFactory();
			Registry<ConnectionSocketFactory> socketFactoryRegistry = 
				RegistryBuilder.<ConnectionSocketFactory> create()
				.register("https", sslsf)
				.register("http", sf)
				.build();
			// Plain http and https schemes both get sockets from this one pool.
			connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		} catch (Exception ex) {
			logger.error("could not build socketFactoryRegistry, defaulting to standard connection manager.", ex);
			// If the SSL setup throws, a pool with default socket factories is used instead, so
			// the limits below are still applied.
			connectionManager = new PoolingHttpClientConnectionManager();
		}
		// These limits must be set after the config file has been parsed, since the parsers
		// overwrite the fields read here.
		connectionManager.setMaxTotal(maxTotalConnections);
		connectionManager.setDefaultMaxPerRoute(maxRouteConnections);
		HttpHost localhost = new HttpHost("localhost", 80);
		// Requests to localhost on port 80 may use up to 200 pooled connections instead of the
		// per-route default.
		connectionManager.setMaxPerRoute(new HttpRoute(localhost), 200);

		//set the requestConfig
		requestConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.BROWSER_COMPATIBILITY)
		.setConnectionRequestTimeout(connectionManagerTimeOut).setConnectTimeout(connectionTimeOut)
		.setSocketTimeout(socketTimeOut)
		.build();

		// Only now are connectionManager and requestConfig set, so the queued proxies can be
		// built; the queue is then emptied.
		for (String[] p : pendingProxies) {
			proxyClients.add(makeProxyClient(p[0], p[1], p[2], p[3]));
		}
		pendingProxies.clear();


		HttpClientBuilder cb = HttpClients.custom();
		cb.setConnectionManager(connectionManager);
		cb.setDefaultRequestConfig(requestConfig);
		// Redirects are not followed, so callers get 3xx responses and must handle them
		// themselves; the proxy clients are built the same way.
		cb.disableRedirectHandling();
		
		httpClient = cb.build();
		logger.info("HTTPStreamConfig static initializer finalised");

	}
	/**
	 * Builds a client that sends every request through proxyHost:proxyPort, using the shared pool
	 * and request config.
	 */
	private static CloseableHttpClient makeProxyClient(
			String proxyHost, 
			String proxyPort, 
			String username, 
			String password) {
		
		logger.info("making proxy client for  to {}, {}, username={}, password={}",
			proxyHost, proxyPort, username, password != null ? "****" : null);
		// A null or non-numeric port makes the constructor throw, which is swallowed, so the port
		// stays at 80.
		int port = 80;
		try {
			port = new Integer(proxyPort);
		} catch (Exception ie) {}
		HttpClientBuilder proxycb = HttpClients.custom();
		HttpHost pHost = new HttpHost(proxyHost, port);
		logger.info("set proxyhost to " + proxyHost + ":" + port);
		proxycb.setConnectionManager(connectionManager);
		proxycb.setDefaultRequestConfig(requestConfig);
		proxycb.disableRedirectHandling();
		proxycb.setProxy(pHost);
		// Credentials are attached only when the username is non-empty and a password is given,
		// scoped to the proxy host and port.
		if (username != null && !username.equals("") && password != null) {
			logger.info("creating credentials ..... ");
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(
					new AuthScope(proxyHost, port), 
					new UsernamePasswordCredentials(username, password));
			proxycb.setDefaultCredentialsProvider(credsProvider);
			logger.info("set username to " + username);
		} 	
		
		CloseableHttpClient proxyClient = proxycb.build();
		logger.info("proxy client built");
		return proxyClient;
	}

	/**
	 * Splits a comma-separated list such as "10., 192.168." into trimmed prefixes {"10.",
	 * "192.168."}; returns null for a null input.
	 */
	private static String[] getProxyExclude(String noProxy) {
		String[] excludeFromProxy = null;
		if (noProxy != null) {
			final StringTokenizer st = new StringTokenizer(noProxy, ",");
			final int nTokens = st.countTokens();
			excludeFromProxy = new String[nTokens];
			int n = 0;
			while (st.hasMoreTokens()) {
				excludeFromProxy[n++] = st.nextToken().trim();
				logger.info("exclude:" + excludeFromProxy[n - 1]);
			}
		}
		return excludeFromProxy;
	}

	/**
	 * Reads each known key into the matching static field; a value that does not parse is logged
	 * and the default is kept.
	 */
	private static void  initFromProperties(File propertiesFile) {
			
		logger.info("parsing properties from {}",propertiesFile.getAbsolutePath());
		Properties properties = new Properties();
		try {
			FileInputStream fis = new FileInputStream(propertiesFile);
			properties.load(fis);
			fis.close();
		} catch (Exception e) {
			// If loading fails, the properties stay empty and the loop below changes nothing.
			logger.error("could not load properties from {}",
					new Object[]{propertiesFile.getAbsolutePath(),e});
		}
		@SuppressWarnings("rawtypes")
		Enumeration propertyEnum = properties.propertyNames();
		while (propertyEnum.hasMoreElements()) {
			String property = (String) propertyEnum.nextElement();
			String value = properties.getProperty(property);
			if (property.equals("connectionManagerTimeOut")) {
				try {
					connectionManagerTimeOut = Integer.parseInt(value);
					logger.info("connectionManagerTimeOut = {}",connectionManagerTimeOut);
				} catch (Exception e) {
					logger.warn("could not read value for connectionManagerTimeOut ? {}",value);
				}
			} else if (property.equals("connectionTimeOut")) {
				try {
					connectionTimeOut = Integer.parseInt(value);
					logger.info("connectionTimeOut = {}",connectionTimeOut);
				} catch (Exception e) {
					logger.warn("could not read value for connectionTimeOut ? {}",value);
				}
			} else if (property.equals("socketTimeOut")) {
				try {
					socketTimeOut = Integer.parseInt(value);
					logger.info("socketTimeOut = {}",socketTimeOut);
				} catch (Exception e) {
					logger.warn("could not read value for socketTimeOut ? {}",value);
				}
			} else if (property.equals("maxTotalConnections")) {
				try {
					maxTotalConnections = Integer.parseInt(value);
					totalConnectionsHWM = (int)(maxTotalConnections*0.8);
					logger.info("maxTotalConnections = {}",maxTotalConnections);
				} catch (Exception e) {
					logger.warn("could not read value for maxTotalConnections ? {}",value);
				}
			} else if (property.equals("maxRouteConnections")) {
				try {
					maxRouteConnections = Integer.parseInt(value);
					logger.info("maxRouteConnections = {}",maxRouteConnections);
				} catch (Exception e) {
					logger.warn("could not read value for maxTotalConnections ? {}",value);
				}
			} else if (property.equals("UserAgent")) {
				if (! Utils.isNullorWSorEmpty(value) ) {
					UserAgents.add(value);
				}
				logger.info("UserAgent = {}",value);	
			} else if (property.equals("proxyHost")) {
				String proxyHost = value;
				String proxyPort = properties.getProperty("proxyPort");
				String noProxy = properties.getProperty("noproxy");
				String username  = properties.getProperty("username");
				String password  = properties.getProperty("password");
				excludeFromProxy = getProxyExclude(noProxy);
				pendingProxies.add(new String[]{proxyHost, proxyPort, username, password});
			}

			if (UserAgents.size() == 0) {
				UserAgents.add(USER_AGENT);
			}
		}

	}
	
	/**
	 * Reads the child elements of the first HTTPStreamConfig element; unlike the properties
	 * format, several proxy elements may be given, each queued separately.
	 */
	private static void  initFromXML(File propertiesFile) {
		logger.info("parsing properties from {}",propertiesFile.getAbsolutePath());

		try{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setIgnoringElementContentWhitespace(true);
			docBuilderFactory.setNamespaceAware(true); 
			// External entities are turned off before parsing the config file.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document propertiesDoc = docBuilder.parse(propertiesFile);
			// If the document has no HTTPStreamConfig element, config is null and the resulting
			// exception is caught by the outer catch and logged.
			Element config =(Element)propertiesDoc.getElementsByTagName("HTTPStreamConfig").item(0);
			NodeList propertyNodes = config.getChildNodes();
			for (int i = 0; i < propertyNodes.getLength(); i++) {
				Node node = propertyNodes.item(i);
				String sNodeName = node.getNodeName();
				String sValue = null;
				// Whitespace text nodes and empty elements keep sValue null; Integer.parseInt then
				// throws for numeric keys, and the inner catch logs the error and moves on to the
				// next node.
				if (node.hasChildNodes() && node.getNodeType() == Node.ELEMENT_NODE) {
					sValue = node.getFirstChild().getNodeValue();
					logger.debug("property: name={} value={}", sNodeName, sValue);
				}
				try{
					if (sNodeName.equals("connectionManagerTimeOut")) {
						connectionManagerTimeOut = Integer.parseInt(sValue);
						logger.info("connectionManagerTimeOut = {}",connectionManagerTimeOut);
					} else if (sNodeName.equals("connectionTimeOut")) {
						connectionTimeOut = Integer.parseInt(sValue);
						logger.info("connectionTimeOut = {}",connectionTimeOut);
					} else if (sNodeName.equals("socketTimeOut")) {
						socketTimeOut = Integer.parseInt(sValue);
						logger.info("socketTimeOut = {}",socketTimeOut);
					} else if (sNodeName.equals("maxTotalConnections")) {
						maxTotalConnections = Integer.parseInt(sValue);
						totalConnectionsHWM = (int)(maxTotalConnections*0.8);
						logger.info("maxTotalConnections = {}",maxTotalConnections);
					} else if (sNodeName.equals("maxRouteConnections")) {
						maxRouteConnections = Integer.parseInt(sValue);
						logger.info("maxRouteConnections = {}",maxRouteConnections);
					}else if (sNodeName.equals("noProxy")) {
						logger.info( "noProxy = {}",sValue);
						excludeFromProxy = getProxyExclude(sValue);	
					}else if (sNodeName.equals("UserAgent")) {
						logger.info( "UserAgent = {}", sValue);	
						UserAgents.add(sValue);
					}else if (sNodeName.equals("proxy")){
						String proxyhost = sValue;
						String proxyport = null;
						String username = null;
						String password = null;
						
						NamedNodeMap atts = ((Element)node).getAttributes();
						for (int j = 0; j < atts.getLength(); j++) {
							Node att = atts.item(j);
							if (att.getNodeName().equals("port")){
								proxyport = att.getNodeValue();
							}else if (att.getNodeName().equals("username")) {
								username = att.getNodeValue();
							}else if (att.getNodeName().equals("password")){
								password = att.getNodeValue();
							}
						}
						pendingProxies.add(new String[]{proxyhost, proxyport, username, password});
					}

				}catch (Exception ex) {
					logger.error("could not parse value for {}",sNodeName, ex);
				}
			}

		}catch (Exception e) {
			logger.error("could not load properties from {}",
					new Object[]{propertiesFile.getAbsolutePath(),e});
		}
	}
	
	/**
	 * With the list empty, getClientForHost returns the direct client for every host.
	 */
	public static void disableProxy() {
		proxyClients.clear();
	}
	
	/**
	 * Replaces any configured proxies with exactly one proxy client and replaces the exclusion
	 * list; a null noProxy sets it to null, so no host is checked against it.
	 */
	public static void setProxy(String proxyHost, 
			String proxyPort,
			String noProxy,  
			String username, 
			String password
			) 
	{
		logger.info("set proxy to {}, {}, username={}, password={}",
				proxyHost, proxyPort, username, password != null ? "****" : null);
		CloseableHttpClient proxy =  
		makeProxyClient(proxyHost,proxyPort,
				username,password);
		excludeFromProxy = getProxyExclude(noProxy);
		proxyClients = new ArrayList<CloseableHttpClient>();
		proxyClients.add(proxy);
	}
	
	public int getRequestCount(){
		return requestCount;
	}
	

	/**
	 * Also acts as a periodic housekeeping hook: with the default HWM of 800, the 801st call
	 * resets the counter and closes pooled connections idle for 30 seconds or more.
	 */
	public synchronized CloseableHttpClient getClientForHost(String host){
		requestCount++;
		if (requestCount > totalConnectionsHWM) {
			requestCount = 0;
			connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);
		}
		if (proxyClients.size() == 0) {
			return httpClient;
		}
		
		boolean useProxy = true;
		if (excludeFromProxy != null) {
			try{
				// A host that cannot be resolved is logged and useProxy stays true.
				InetAddress addr = InetAddress.getByName(host);
				int n = 0;
				while (n < excludeFromProxy.length && ! addr.getHostAddress().startsWith(excludeFromProxy[n++])) {
				}
				useProxy = (n == excludeFromProxy.length);
			}catch(Exception e){
				logger.error("could not get the InetAddress for {}",host);
			}
		}
		if (!useProxy) return httpClient;
		if (proxyClients.size() == 1) return proxyClients.get(0);
		else {
			//get a random client from the pool
			int randomIndex = (int)(Math.random()*proxyClients.size());
			return proxyClients.get(randomIndex);
		}
		
	}
	
	
	/**
	 * The list is never empty after static initialization; with several agents one is picked at
	 * random on each call, in the same way as proxy clients.
	 */
	public static String getUserAgent() {
		if (UserAgents.size() == 1) {
			return UserAgents.get(0);
		} else {
			int randomIndex = (int) (Math.random() * UserAgents.size());
			return UserAgents.get(randomIndex);
		}
	}

	public static void main(String[] args) {
	}

}
