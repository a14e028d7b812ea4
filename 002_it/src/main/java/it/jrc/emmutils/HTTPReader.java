/*
 * Wraps an HTTPStream in an InputStreamReader, but only when the response status is accepted. The
 * charset comes from the caller or from the stream's getEncoding, and falls back to the platform
 * default when neither gives one. If the status is rejected or the reader cannot be built, isr
 * stays null: getReader then returns null, and read or ready cannot work. Callers should therefore
 * check getStatus or getReader first. close closes the reader before the underlying stream.
 */
package it.jrc.emmutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Reader over an HTTPStream, decoding with the encoding
 * reported by the stream or the one given by the caller.
 *
 */

public class HTTPReader extends Reader {
	private InputStreamReader isr = null;
	private static Logger logger = LogManager.getLogger( "it.jrc.emmutils.HTTPReader");

	private String encoding = null;
	private HTTPStream httpStream = null;

    private final static boolean DEBUG = false;

	/**
	 * Status codes 200, 202 and 207 are accepted. Any other status returns early, leaving encoding
	 * and isr null.
	 */
	public HTTPReader(String url, HashMap<String, Object> params) {
		httpStream = new HTTPStream(url, params);
		if ( httpStream.getStatus() != 200 &&
			 httpStream.getStatus() != 202 &&
			 httpStream.getStatus() != 207
				 )
			return;

		try {
			// Check encoding if its HTML
			encoding = httpStream.getEncoding();
			// A null encoding from the stream falls back to the platform default charset.
			isr = encoding == null ? new InputStreamReader(httpStream) : new InputStreamReader(httpStream, encoding);
		}
		catch (Exception e) {
			logger.error("Error getting http reader for {}, reason: {}", url, e.getMessage());
		}
	}

	/**
	 * Only status 200 is accepted. A caller-given encoding is lowercased and always wins over the
	 * stream's, with a warning when the two differ, for example "UTF-8" against "iso-8859-1".
	 */
	public HTTPReader(String url, String enc) {
		httpStream = new HTTPStream(url);
		if ( httpStream.getStatus() != 200 )
			return;

		String httpEncoding = httpStream.getEncoding();
		if (enc != null) {
			encoding = enc.toLowerCase();
			if (httpEncoding == null || ! httpEncoding.toLowerCase().equals(encoding))
				logger.warn("ENCODING WARNING: " + url + " returned " + httpEncoding + " but is set as " + encoding);
		}
		else
			encoding = httpEncoding;

		try {
			// An unsupported charset name throws here; the failure is logged and isr is left null.
			isr = encoding == null ? new InputStreamReader(httpStream) : new InputStreamReader(httpStream, encoding);
		}
		catch (Exception e) {
			logger.error("Error getting http reader for " + url + " reason: " + e.getMessage()  );
		}
	}

	public HTTPReader(String url) {
		this(url, (String)null);
	}
	public Reader getReader() {
		return isr;
	}

	public String getEncoding() {
		return encoding;
	}

	public int getStatus() {
		return httpStream.getStatus();
	}

	public InputStream getStream() {
		return httpStream;
	}
	public int read() throws IOException 	{ return isr.read(); }
	public int read(char [] cbuf, int off, int len) throws IOException { return isr.read(cbuf,off,len); }
	public void close() throws IOException {
		if(isr != null)
			isr.close();
		httpStream.close();
	}
	/**
	 * Any exception from closing the reader or the stream is swallowed.
	 */
	public void closeQuietly() {
		// Chiude e basta
		try {
			if(isr != null)
				isr.close();
			httpStream.close();
		} catch (Exception ignore) {
			;
		}
	}
	public boolean ready() throws IOException { return isr.ready(); }
}
