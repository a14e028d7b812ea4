/*
 * Fetches a document over HTTP and exposes its body as an InputStream, together with the detected
 * document type, character encoding, final URI, host, fragment and status code. A GET constructor
 * stores its options and calls connect, which runs doHTTPConnect to issue the request and follow
 * status-code redirects by hand, checking each new host. connect then calls parseResult to open
 * the body (gunzipping if needed) and classify it, and follows up to ten HTML-level redirects by
 * repeating both steps. An optional Monitor thread closes the stream if connecting takes longer
 * than the timeout. The form-POST constructor sends one request with no redirect following, and
 * all reads delegate to the stream held in is.
 */
package it.jrc.emmutils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPStream extends InputStream{

	/**
	 * Stream handed to readers: the raw or gunzipped entity content, replaced by a
	 * ParsedInputStream when the body is parsed as html, xml or text/plain.
	 */
	private InputStream is;
	private HttpGet get;
    private HttpPost post;
    /**
     * Last request issued, GET or POST; close() aborts and resets it.
     */
    private HttpRequestBase method;
	
    private CloseableHttpResponse response;
    private HttpEntity entity;
    
	/**
	 * url is the requested address and is overwritten when an HTML redirect is followed; uri is
	 * the final address after status redirects, set in parseResult.
	 */
	private String url,uri;
	/**
	 * type ends up as a short form such as "html", "xml", "text" or "pdf", or as the raw
	 * Content-Type value for other media.
	 */
	private String encoding,type,fragment;
    private String host;
    private String lastModified;
    /**
     * Sent as If-Modified-Since on the first GET only; requests that follow a redirect do not
     * carry it.
     */
    private String checkModified;
    private String redirectLocation;
    /**
     * With the defaults (allowXhost true, xhostPattern null) a redirect to any host is followed; a
     * non-null pattern restricts other hosts to names it fully matches.
     */
    private boolean allowXhost;
    /**
     * Set once any followed redirect, status-code or HTML, lands on a host different from the one
     * it started from.
     */
    private boolean xhost;
    private Pattern xhostPattern;
    /**
     * -1 before connecting or after an exception, -2 after a connection pool timeout, otherwise
     * the last HTTP status code.
     */
    private int status;
    /**
     * Encoding assumed for html without a declared charset and for non-html text types without a
     * header charset.
     */
    private String defaultEncoding="utf-8";  
    private Monitor monitor=null;
    
    private static Logger logger=LogManager.getLogger("it.jrc.emmutils.HTTPStream"); 
    /**
     * Static, so proxy settings and clients are shared by every instance.
     */
    private static HTTPStreamConfig config = new HTTPStreamConfig();
    
	/**
	 * nRedirect is incremented before it is compared, so at most 49 status redirects are followed
	 * per request.
	 */
	private static final int MAXREDIRECT=50; 
	private static final boolean DEBUG=false;

	
	/**
	 * Waits on its own checkPoint for timeOut milliseconds; nothing in this class notifies it, so
	 * it ends either by the wait expiring, which closes the stream, or by an interrupt from
	 * connect or close, which skips the close.
	 */
	private class Monitor extends Thread{
		HTTPStream httpStream;
		long timeOut;
		Date checkPoint;
		
		Monitor(HTTPStream stream,long tm){
			httpStream=stream;
			timeOut=tm;
		}
		
		public void run() {
			try {
			checkPoint=new Date();
			logger.debug("HTTPStream timeout monitor started for {}",url);
			synchronized(checkPoint) {
				checkPoint.wait(timeOut);
			}
			logger.warn("general HTTPStream connection time out!! {}",url);
			// Runs on the monitor thread while connect may still be blocked; aborting the request
			// in progress is meant to make the blocked call fail, so connect's catch block records
			// a negative status.
			httpStream.close();
			}
			catch (InterruptedException ignore) {
			}
		}
	}
	
    /* disable proxy for all connections */
	static public void disableProxy() {
		config.disableProxy();
	}
	/* set proxy for all connections made in this class and its inherited classes */
	static public void setProxy(String proxyHost, String proxyPort,
			String noProxy, String proxyUsername, String proxyPassword) {
		config.setProxy(proxyHost, proxyPort, noProxy, proxyUsername, proxyPassword);
	}
    
    /**
     * Leaves the object unconnected; with allowXhost true and no pattern, redirects to any host
     * would be followed.
     */
    public HTTPStream() {
    	url=null;
    	uri=null;
    	encoding=null;
    	type=null;
    	fragment=null;
    	is=null;
    	status=-1;
    	checkModified=null;
    	allowXhost=true;
    	xhostPattern=null;
    	xhost = false;
    }
    
   
	/** Takes as input a URI and connects to it without timeout */
    public HTTPStream(String s) {
    	// A timeout of 0 starts no monitor thread.
    	this(s,0);
    }
    
   
	/**
	 * The timeout is in milliseconds, as passed to Object.wait by the monitor.
	 */
	public HTTPStream(String s,long timeout) {
		this();
    	url=s.trim();
		connect(timeout);
		// A 304 reply has no body, so a null stream is only logged for other statuses.
		if (is==null && status!=304) logger.error(s+" did not connect??? no inputstream?? " + status);
	}
    
    
	/** if encoding cannot be found, assign defaultEncoding*/
    public HTTPStream(String s, String defaultEncoding) {
        this(s, defaultEncoding, 0);
    }	
	public HTTPStream(String s, String defaultEncoding, long timeout) {
		this();
		url=s.trim();
		this.defaultEncoding = defaultEncoding;
		connect(timeout);
		if (is==null && status!=304) logger.error(s+" did not connect??? no inputstream?? " + status);
	}  
	
	/** sends modified as If-Modified-Since header (server may answer with a 304 status code);
	 *  cross host redirects are only followed if hostAllowedPat is given and matches */
    public HTTPStream(String s, String modified, Pattern hostAllowedPat) {
    	this(s, modified, hostAllowedPat, 0);
    }
	
	/**
	 * Unlike the other constructors, a null pattern here sets allowXhost false, so every
	 * cross-host redirect is refused.
	 */
	public HTTPStream(String s, String modified, Pattern hostAllowedPat, long timeout) {
		this();
    	url=s.trim();	
    	checkModified=modified;
    	xhostPattern=hostAllowedPat;
    	allowXhost=(xhostPattern!=null);
		connect(timeout);	
		if (is==null && status!=304) logger.error(s+" did not connect??? no inputstream?? " + status);
    }
    
    
	/**
	 * Sends paramsMap as a URL-encoded UTF-8 form. A String value gives one pair and an ArrayList
	 * gives one pair per element in list order, so {"q":"a","tag":["x","y"]} yields
	 * q=a&tag=x&tag=y, with key order taken from the HashMap. Null and other value types are
	 * skipped with a log line. No timeout monitor, redirect following or HTML redirect handling
	 * applies.
	 */
	public HTTPStream(String url, HashMap<String, Object> paramsMap)
	{
		this();
		
		this.url = url.trim();
		InputStream tis = null;
		String u = null;	        
        
		logger.info("connect called with " + url);
		HTTPUrl hurl=new HTTPUrl(url);
        u=hurl.getUrl();
        host=hurl.getHost();

        HttpPost post = new HttpPost(u);
        method = post;			

		post.setHeader("User-Agent", config.getUserAgent());
		post.setHeader("Accept-Encoding","gzip");
		post.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
		
		List<NameValuePair> nvps=new ArrayList<NameValuePair>();
		for (String param : paramsMap.keySet()) {
			Object obj=paramsMap.get(param);
			if (obj!=null) {
				// Exact class comparison, so subclasses of ArrayList and other List
				// implementations fall through to the error branch.
				if (obj.getClass()==String.class) {
					String value=(String)obj;
					nvps.add(new BasicNameValuePair(param, value));
				}
				else if (obj.getClass()==ArrayList.class) {
					ArrayList<String> values=(ArrayList<String>)obj;
					for (int i=0;i<values.size();i++) nvps.add(new BasicNameValuePair(param, values.get(i)));
				}
				else logger.error(param+" is not a String or a ArrayList. Ignored");
			}
			else logger.warn(param+" is null. Ignored");
		}
        try {
        	
			CloseableHttpClient client=config.getClientForHost(hurl.getHost());
			HttpClientContext context = HttpClientContext.create();
						
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "utf-8");
			post.setEntity(entity);
			response=client.execute(post,context);
			StatusLine statusline = response.getStatusLine();
			status=statusline.getStatusCode();

			logger.info(url+" http status ="+status);
			// The HTML redirect URL returned by parseResult is not followed on this path.
			parseResult(u);
        	
        } 
        catch (Exception e) {
            logger.error("could not connect to " + url + " reason: "
                    + e.getMessage());
            logger.debug("Exception",e);
            // On failure status keeps whatever value it had: -1, or the code already received.
            close();
        }
	}
        
	
	/**
	 * Recognised redirect codes are 301, 302, 303, 307 and 308; 300 and 304 are not.
	 */
	private boolean isStatusRedirect(int status) {
		if (status == 301) return true;
		else if (status == 302) return true;
		else if (status == 303) return true;
		else if (status == 307) return true;
		else if (status == 308) return true;		
		else return false;
	}
	
	
	/**
	 * Issues the GET for url and follows status redirects itself, so that each target host can be
	 * checked. It returns the final URL, and response is left holding the last reply, which
	 * parseResult reads.
	 */
	private String doHTTPConnect() throws Exception {
		//  return 'u' String 
		String u = null;	        
        
		logger.debug("connect called with " + url);
		HTTPUrl hurl=new HTTPUrl(url);
        u=hurl.getUrl();
        String host=hurl.getHost();
       
		get = new HttpGet(u);
		method = get;
		
		get.setHeader("User-Agent", config.getUserAgent());
		get.setHeader("Accept-Encoding","gzip");
		if (checkModified!=null) {
		    get.addHeader("If-Modified-Since",checkModified);
		}
		
		CloseableHttpClient client = config.getClientForHost(hurl.getHost());
		HttpClientContext context = HttpClientContext.create();
		
		response = client.execute(get,context);
		StatusLine statusline = response.getStatusLine();
		status = statusline.getStatusCode();
		logger.debug(url + " http status =" + status);
		
		/** /!\ http redirect is handled "manually" to validate cross host redirects */
		if (status!=HttpStatus.SC_OK && isStatusRedirect(status)) {
			// X-HOST redirect
			boolean bRedirectAllowed=true;
			int nRedirect=0;
			ArrayList<String> redirectUrls = new ArrayList<String>();

			while (status!=HttpStatus.SC_OK && bRedirectAllowed && isStatusRedirect(status) ) {
				nRedirect++;
				// Cleared at the start of each pass so that every refusal path (no Location,
				// circular, cross-host, limit reached) ends the loop after this pass.
				bRedirectAllowed=false;
				
				if (nRedirect<MAXREDIRECT) {
					Header locationHeader = response.getFirstHeader("location");
					if (locationHeader==null) logger.error("{} returns {} but provides no location header", u,status);
					else {
						redirectLocation = locationHeader.getValue();
						if (redirectLocation==null) logger.error("{} returns {} but provides no redirect location in header", u,status);
						else {
							HTTPUrl nextHurl = new HTTPUrl(hurl, redirectLocation);
							
							// A target already visited ends the loop, with status still a redirect
							// code.
							if (!redirectUrls.contains(nextHurl.getUrl())) {
								hurl = nextHurl;
								String nextHost = nextHurl.getHost();
								
								// The new host is compared with the host of the URL this call
								// started from, not the previous hop; a chain A to B to A
								// therefore needs B to be allowed but not the return to A.
								if (host.equals(nextHost) || (allowXhost && ((xhostPattern==null) || xhostPattern.matcher(nextHost).matches()))) { // valid redirect
													
									// The previous response is released before its successor is
									// requested, so only the last response stays open.
									HttpClientUtils.closeQuietly(response);
									if (!host.equals(nextHost)) xhost=true;

									bRedirectAllowed=true;
									
									hurl = nextHurl;
									u = nextHurl.getUrl();
									redirectUrls.add(u);
									
									logger.info("redirecting to {}",u);
									get = new HttpGet(u);
									method = get;
									get.setHeader("User-Agent", config.getUserAgent());
									get.setHeader("Accept-Encoding","gzip");
									response = client.execute(get,context);
									
							        statusline = response.getStatusLine();
							        status=statusline.getStatusCode();
							        
								} else {
									logger.info("xHost redirect not allowed from {} to {}",url,redirectLocation);
									// Forcing 301 makes parseResult skip the body, and callers
									// then see a redirect status with redirectLocation set to the
									// refused target.
									status=301;
								}
							}
							else logger.error("circular redirect detected to {}",nextHurl.getUrl());
						}
					}
				}
				else logger.error("max redirect {} exceeded for {}",u);
			}
		}
		return u;	
	}
	
	
	/**
	 * Takes everything after the '=' that follows "charset", trimmed: "text/html;
	 * charset=ISO-8859-1" yields "ISO-8859-1". A header that starts with "charset", or has no '='
	 * after it, yields null.
	 */
	private String getCharset (Header contentType) {
		String charset=null;
        if (contentType!=null) {
            String type=contentType.getValue();
            int ind=type.indexOf("charset");
            if (ind>0) {
                ind+=7;
                while (ind<type.length() && type.charAt(ind)!='=') ind++;
                if (ind<type.length()) charset=type.substring(ind+1).trim();
            }
        }
        return charset;
	}
    

	/**
	 * Returns the text before the first ';', e.g. "text/html; charset=x" gives "text/html"; an
	 * empty value or a leading ';' gives null.
	 */
	private String getType (Header contentType) {
		String type=null;
        if (contentType!=null) {
            String header=contentType.getValue();
            int ind=header.indexOf(";");
            if (ind<0) ind=header.length();
            if (ind>0) type=header.substring(0,ind);
        }
        return type;
	}
	
	
	private String checkHTMLRedirect (String redirectUrl) {
		if (redirectUrl!=null) {
			if (redirectUrl.charAt(0)=='\''|| redirectUrl.charAt(0)=='\"') redirectUrl = redirectUrl.substring(1,redirectUrl.length()-1);
			if (!redirectUrl.startsWith("http://") && !redirectUrl.startsWith("https://")) redirectUrl= new HTTPUrl(new HTTPUrl(uri), redirectUrl).getUrl();
		}
		return redirectUrl;
	}
	
	
	/**
	 * Wraps the body in a ParsedInputStream and sets the type field, preferring the type found in
	 * the document over the header type. It then picks the encoding from the document, the header
	 * or a fallback, according to that type.
	 */
	private ParsedInputStream parseStream(Header contentType, long contentLength, InputStream tis) throws Exception {
		
		String httpEncoding=null, httpType=null;
        
        if (contentType==null) logger.error(url+" returns null contentType: auto detect content type and encoding");
        
        if (contentType!=null) httpEncoding=getCharset(contentType);
        if (contentType!=null) httpType=getType(contentType);
        
        ParsedInputStream parsed=new ParsedInputStream(tis,httpEncoding);
        type=parsed.getDocType();
        if (type==null) type = httpType ;
        // No type from either source and a declared length of zero ends processing; the exception
        // reaches connect, which records status -1.
        if (type==null && contentLength==0) {
        		logger.error(uri+" returns no content type from document and no content");
        		close();
        		throw new Exception(uri+" returns no content type from document and no content");
        }
        
        // html falls back to defaultEncoding, xml to utf-8, while text/plain uses only the header
        // charset and may stay null.
        if (type!=null && type.indexOf("html")>=0) {
            encoding=parsed.getEncoding();
            if (encoding==null) encoding=defaultEncoding;
        }
        else if (type!=null && type.equals("xml")) {
            encoding=parsed.getEncoding();
            if (encoding==null) encoding="utf-8";
        }
        else if (type!=null && type.equals("text/plain")) {
            encoding=httpEncoding;
        }
        else {
            if (httpEncoding!=null) encoding=httpEncoding;
            // A header type that merely contains "xml", such as application/rss+xml, is normalised
            // to "xml", and an encoding declared in the document overrides the header.
            if (type!=null && type.indexOf("xml")>=0) {
            		logger.error(uri+" returns no content type from document. set to XML");
                type="xml";
                if (parsed.getEncoding()!=null) encoding=parsed.getEncoding();
            }
            else if (type==null) {
            		logger.error(uri+" returns no content type. set to HTML");
            		type="html";
            }
        }
        
        return parsed;
    
	}
	
	
	/**
	 * Only 200, 202, 207 and 500 replies get their body opened. Of these, 200 is always
	 * classified, and 500 only when its Content-Type mentions html; every other reply closes the
	 * stream. Returns the redirect URL found in a parsed document, or null.
	 */
	private String parseResult(String u) throws Exception {
        
		// init
		InputStream tis=null;
		String htmlRedirectUrl = null;
		Header contentType=null;
		Header hContentLength = null;
		long contentLength = -1;
		
		if (status!=HttpStatus.SC_OK && status!=HttpStatus.SC_ACCEPTED && status!= HttpStatus.SC_MULTI_STATUS && status!=HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			logger.warn(u+" returns "+status+". Not processed");
		}
		else {
	        /** get header information and assign it */            
	        
	        Header last_modified = response.getFirstHeader("Last-Modified");
	        lastModified=null;
	        if (last_modified!=null) lastModified=last_modified.getValue();
	        
	        encoding=null;
	              
	        contentType = response.getFirstHeader("content-type");
	        hContentLength = response.getFirstHeader("content-length");
	        try {
	        		// A missing or non-numeric Content-Length leaves contentLength at -1, meaning
	        		// unknown.
	        		contentLength=Long.parseLong(hContentLength.getValue());
	        }
	        catch (Exception ignore) {}
	        
	        uri=u;
	        
			HTTPUrl hurl=new HTTPUrl(uri);
			fragment=hurl.getFragment();
			host=hurl.getHost();        
	        
	        /** check gzip and assign tis */
	        Header enc = response.getFirstHeader("Content-Encoding");
	        HttpEntity entity = response.getEntity();
	        if (enc!=null) {
	            // Any Content-Encoding other than gzip leaves tis null and leads to the exception
	            // below.
	            if (enc.getValue().toLowerCase().equals("gzip")) {
	                tis = new GZIPInputStream(entity.getContent());
	            }
	            else {
                    StringBuilder msgBuf = new StringBuilder();
                    Header[] headers = response.getAllHeaders();
                    for (int h = 0; h < headers.length; h++) {
                    		msgBuf.append(headers[h]);
                    }
	                logger.error("HTTPStream does not know about this Content Encoding: " + msgBuf.toString());
	            }
	        }
	        else tis = entity.getContent();
	        if (tis==null) throw new Exception("get returns no inputstream??");
	        else is=tis;
		}
		
        /** check if have a valid type and parse accordingly */
        if (status==HttpStatus.SC_OK) {             	        

            // Media that are not html, xml or text/plain are left unparsed in is, and only the
            // header charset is kept.
            if (contentType!=null && (contentType.getValue().indexOf("html")<0 && contentType.getValue().indexOf("xml")<0 && contentType.getValue().indexOf("text/plain")<0)) {
                encoding=getCharset(contentType);
                // A Content-Type mentioning pdf, or a URI ending in .pdf, gives "pdf"; any other
                // type mentioning text, such as text/csv, gives "text"; anything else keeps the
                // full header value, parameters included.
                if (contentType.getValue().indexOf("pdf")<0 && !uri.toLowerCase().endsWith(".pdf")) {
                    if (contentType.getValue().indexOf("text/plain")>=0) {
                        type="text";
                        if (encoding==null) encoding="iso-8859-1";
                    }
                    else if (contentType.getValue().indexOf("text")>=0) {
                        type="text";
                        if (encoding==null) encoding=defaultEncoding;
                    }
                    else type=contentType.getValue();
                }
                else type="pdf";
            }
            else { 
                ParsedInputStream parsed = parseStream(contentType, contentLength, tis);
                htmlRedirectUrl=checkHTMLRedirect(parsed.getRedirectUrl());
                is=parsed;
            }
        }
        else if (status==HttpStatus.SC_INTERNAL_SERVER_ERROR && contentType!=null && (contentType.getValue().indexOf("html")>=0)) {
        		logger.warn("received a status="+status+" for "+u+" but contentType valid. Will try to process anyway (and reset to 200)");
            ParsedInputStream parsed = parseStream(contentType, contentLength, tis);
            htmlRedirectUrl=checkHTMLRedirect(parsed.getRedirectUrl());
            is=parsed;
            status=HttpStatus.SC_OK;
        }
        else {
        		// Covers 202, 207, non-html 500 and every code not opened above, including 304 and
        		// refused redirects.
        		close(); 
        }
        
        return htmlRedirectUrl;
	}
	
	
	/**
	 * Releases the current response and request before another is issued or after a failure. is
	 * and status are only reset when a GET exists, as after doHTTPConnect has run.
	 */
	private void cleanUp(int retureStatus) {
		if (entity!=null) EntityUtils.consumeQuietly(entity);
		if (response!=null) {
			try {response.close();} catch (Exception ignore) {}
		}
		if (get!=null) {
	        	get.abort();
			get.reset();
			get=null;
			is=null;
			status=retureStatus;
		}
	}
	
	
	/**
	 * Runs the request/parse cycle under the optional timeout monitor and converts exceptions into
	 * negative status codes instead of propagating them.
	 */
	private void connect(long timeout) {
		
		String u = null;				
		
		if (timeout>0) {
			monitor=new Monitor(this,timeout);
			monitor.start();
		}
		
		try {

			u=doHTTPConnect();	
			String htmlRedirectUrl = parseResult(u);			        
		        
	        /** follow html redirects */
			int htmlRedirectCount=0;
			if (htmlRedirectUrl!=null)	{			
				ArrayList<String> traceRedirect = new ArrayList<String>();
				// The post-increment test allows at most ten HTML redirects, and a URL already
				// followed stops the loop.
				while (htmlRedirectUrl!=null && !traceRedirect.contains(htmlRedirectUrl) && htmlRedirectCount++<10) {
					String nextHost=new HTTPUrl(htmlRedirectUrl).getHost();
					// host here was set by parseResult from the last final URI, so each HTML hop
					// is checked against the page it came from.
					if (!host.equals(nextHost) && !(allowXhost && ((xhostPattern==null) || xhostPattern.matcher(nextHost).matches()))) {
						logger.info("xHost redirect not allowed from {} to {}",url,htmlRedirectUrl);
						break;
					}
					if (!host.equals(nextHost)) xhost=true;
					// close all
					traceRedirect.add(htmlRedirectUrl);
					url=htmlRedirectUrl;
					logger.info("following HTML redirect to "+url);
					// Status is set to 200 only as a placeholder; doHTTPConnect overwrites it with
					// the new reply's code.
					cleanUp(HttpStatus.SC_OK); // assume that subsequent parsing was ok
					// re-process
					u=doHTTPConnect();
					htmlRedirectUrl = parseResult(u);
				}
				if (traceRedirect.contains(htmlRedirectUrl)) logger.warn("avoided circular HTML Redirect on {}",htmlRedirectUrl);
			}		        
		}
		catch (ConnectionPoolTimeoutException e) {
			logger.error("Connection Pool Timeout Exception for {} at request {}",url,config.getRequestCount());
			cleanUp(-2);
			logger.debug("Exception",e);
		}
		catch (Exception e) {
			cleanUp(-1);
			logger.error("could not connect to {} reason: {}",url,e.getMessage());
			logger.debug("Exception",e);
		}
		// Interrupting makes the monitor's wait throw, so it exits without closing the stream.
		if (monitor!=null) {
			monitor.interrupt();
			monitor=null;
		}
	}
	
	
	public String getEncoding() {
	    return encoding;
	}

	public String getType () {
	    return type;
	}
	
	public String getFragment () {
		return fragment;
	}
	
	
	/** returns the real document URI */
	public String getURI() {
		return uri;
	}
	
	/** returns the host */
	public String getHost() {
		return host;
	}
	
	public int getStatus() {
		return status;
	}
	
	/** returns last modified (may be null) */
	public String getLastModified() {
		return lastModified;
	}
	
	/** returns header location url (valid if redirect) */
	public String getRedirectLocation() {
		return redirectLocation;
	}
	
	/** checks if its a cross host redirection */
	public boolean getXhost() {
		return xhost;
	}
	
	
	/**
	 * May return a raw, gunzipped or ParsedInputStream, or null when no body was opened.
	 */
	public InputStream getInputStream () {
	    return is;
	}
	
	/**
	 * releases the request, stops the timeout monitor and closes the underlying stream
	 */
	public void close() {
        try {
	        	if (entity!=null) EntityUtils.consumeQuietly(entity);
	    		if (method!=null) {
	    			method.abort();
	    		    method.reset();
	    		    method=null;
	    		}
	    		if (monitor!=null) {
	    			monitor.interrupt();
	    			monitor=null;
	    		}
	    		if (is!=null) is.close();
            super.close();
        }
        catch (Exception e) {
            logger.error("could not close HTTPStream :",e);
        }
	}
	
	
	/**
	 * Every read delegates to is, so it fails when no body was opened.
	 */
	public int read() throws IOException {
        return is.read();
	}
	
	public int read(byte[] b) throws IOException {
        return is.read(b); 
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
	    return is.read(b,off,len);
	}
	
    /**
     * Fetches the address given as the first argument, or a built-in one, and prints the resulting
     * URI, status, type, encoding and fragment.
     */
    public static void main(String[] args) {
    	    // args: [url]; without it the fixed address is used
    	    HTTPStream http= new HTTPStream(args.length > 0 ? args[0] : "http://www.ibtimes.com/europe-could-save-80b-energy-imports-prices-plunge-1705258");
    	    System.out.println("debug debug debug");
    	    System.out.println("url :"+http.getURI());
    	    System.out.println("status :"+http.getStatus());
    	    System.out.println("type :"+http.getType());
    	    System.out.println("encoding :"+http.getEncoding());
    	    System.out.println("fragment :"+http.getFragment());
    
    }
}
