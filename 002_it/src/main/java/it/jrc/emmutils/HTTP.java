/*
 * Sends HTTP GET and POST requests through one static pooled client shared by all instances, and
 * reports only the response status code, or -1 when the URL is null or any exception is caught.
 * Each request method sets a User-Agent that optionally carries the caller's id, executes the
 * request, and then, in its finally block, drains the response body and aborts the request. The
 * static initializer sets up the pool, timeouts and client before any call can run. destroy shuts
 * that pool down for every instance at once.
 */
package it.jrc.emmutils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 *  HTTP gets a status code using a single interface, on a shared pooled client.
 *  Does not implement load balancing etc. (need underlying software/hardware etc)
 *
 */


public class HTTP {
	/**
	 * Static, so every HTTP instance leases connections from this one pool.
	 */
	private static PoolingHttpClientConnectionManager connectionManager;
	private static RequestConfig requestConfig;
	private static CloseableHttpClient httpClient;
	private static Logger logger = LogManager.getLogger("it.jrc.emmutils.HTTP");

	static {
		connectionManager = new PoolingHttpClientConnectionManager();
		
		// The pool allows at most 100 open connections in total and 100 per route unless a route
		// is given its own limit.
		connectionManager.setMaxTotal(100);
		connectionManager.setDefaultMaxPerRoute(100);

        // Requests to localhost on port 80 get their own per-route limit of 200 instead of the
        // default.
        HttpHost localhost = new HttpHost("localhost", 80);
        connectionManager.setMaxPerRoute(new HttpRoute(localhost), 200);

		
 		// The client waits up to 60 seconds to lease a pooled connection, 10 seconds to connect
 		// and 10 seconds of socket inactivity, and uses the standard cookie policy.
 		requestConfig = RequestConfig.custom()
    			.setCookieSpec(CookieSpecs.STANDARD)
    			.setConnectionRequestTimeout(60*1000)
    			.setConnectTimeout(10*1000)
    			.setSocketTimeout(10*1000)
    			.build();		 		
  		
		HttpClientBuilder cb = HttpClients.custom();
		cb.setConnectionManager(connectionManager);
        cb.setDefaultRequestConfig(requestConfig);

		// This single client is used by every request method, so the config above applies to all
		// calls.
		httpClient = cb.build();
		
	}
	
	// returns the status code or -1 for any other error - including exception
	public int Call(String url) {
		return Call(url, null);
	}
	
	/**
	 * Any status the server sends is returned as it is, including error codes such as 404 or 500.
	 * -1 means no status line was obtained, because the URL was null or an exception was thrown.
	 */
	public int Call(String url, String id) {
		int status = -1;
		
		if (url ==null) return status;
		
		HttpGet get = null;
		CloseableHttpResponse response = null;
		
        // determine the status of a response
        StatusLine statusLine;

        try {
        	get = new HttpGet(url);
            
            if ( id == null )
           		get.addHeader("User-Agent", "Utils HTTP Call");
           	else
           		get.addHeader("User-Agent", "Utils HTTP Call " + id);
          
            response = httpClient.execute(get);
            statusLine = response.getStatusLine();
            status = statusLine.getStatusCode();
        }
        catch (Exception e) {
        	logger.error("HTTP Call failed for " + url, e );
        	// The finally block still runs after this return, so a response obtained before the
        	// failure is still drained.
        	return status;
        } finally {
			// consume the content so the connection goes back to the pool
			if ( response != null) {
		        HttpEntity entity = response.getEntity();
		        if ( entity != null ) {
		        	// Draining the entity lets the pooled connection be reused before abort is
		        	// called on the request.
		        	EntityUtils.consumeQuietly(entity);
		             
		        }
			}
			if ( get != null)
				get.abort();
        	
        }
        
		
		return status;
	}

	public int Post(String url, File file, HashMap params) {
		return Post (url, file, params, null);
	}
	
	/**
	 * Builds a multipart POST in which each String value becomes a UTF-8 text part, and each
	 * ArrayList or Vector becomes one part per element under the same name. The file is then added
	 * as a binary part. A null params map or null file throws inside the try block, so the method
	 * returns -1 without sending anything.
	 */
	public int Post(String url, File file, HashMap params, String id) {
		
		int status = -1;
		Charset cs = Charset.forName("UTF-8");
		
		if (url ==null) return status;

		HttpPost post = null;
		CloseableHttpResponse response = null;

        StatusLine statusLine;

        try {
        	post = new HttpPost(url);

            if ( id == null )
           		post.addHeader("User-Agent", "Utils HTTP Post");
           	else 
           		post.addHeader("User-Agent", "Utils HTTP Post " + id);
            
            MultipartEntity multiPartEntity = new MultipartEntity();
            
            // Add support for Parameters - must it be an arraylist?
           	Iterator<String> paramsIterator = params.keySet().iterator();
           	while(paramsIterator.hasNext()) {
           		String param = paramsIterator.next();
           		Object obj = params.get(param);
           		if (obj != null) {
           			// The class check is exact, so a list that is not exactly ArrayList or Vector
           			// is logged and skipped. For example, the list returned by Arrays.asList goes
           			// to the error branch.
           			if (obj.getClass() == String.class) {
           				String value = (String) obj;
           				multiPartEntity.addPart(param,  new StringBody(value, cs));
           			}
           			else if (obj.getClass() == ArrayList.class) {
           				@SuppressWarnings("unchecked")
                        ArrayList<String> values = (ArrayList<String>) obj;
           				for (int i=0; i < values.size(); i++) {
           					multiPartEntity.addPart(param,  new StringBody(values.get(i), cs));
           				}
           			}
           			else if (obj.getClass() == Vector.class) {
           				@SuppressWarnings("unchecked")
        				Vector<String> values = (Vector<String>) obj;
           				for (int i=0; i < values.size(); i++) {
           					multiPartEntity.addPart(param,  new StringBody(values.get(i), cs));
           				}
           			}
           			else {
           				logger.error(param + " is not a String or a ArrayList. Ignored");
           			}
           		}
           		else {
           			logger.warn(param + " is null. Ignored");
           		}
           	}

            FileBody fileBody = new FileBody(file, "application/octet-stream");
            
            // The file part is named after the file's base name. For a file "c:/temp/data.bin" the
            // part name is "data.bin".
            multiPartEntity.addPart(file.getName(), fileBody);
            
            post.setEntity(multiPartEntity);

            response = httpClient.execute(post);
            statusLine = response.getStatusLine();
            status = statusLine.getStatusCode();
        }
        catch (Exception e) {
          	// Only the exception message is logged here, unlike Call, which also logs the stack
          	// trace.
          	logger.error("HTTP POST failed for " + url + " reason: " + e.getMessage() );
        	return status;
        } finally {
        	
			if ( response != null) { // try to read in the content generated
		        HttpEntity entity = response.getEntity();
		        if ( entity != null ) {
		        	EntityUtils.consumeQuietly(entity);
		             
		        }
			}

			if ( post != null)
				post.abort();
        }

        return status;
	}


	
	// returns the status code or -1 for any other error - including exception
	public int Post(String url, HashMap params) {
		return Post (url, params, null);
	}
	
	/**
	 * Sends the parameters URL-encoded in UTF-8, with the same String, ArrayList and Vector rules
	 * as the multipart variant. For example, an ArrayList ["a","b"] under key "k" is encoded as
	 * k=a&k=b.
	 */
	public int Post(String url, HashMap params, String id) {
		int status = -1;
		
		if (url ==null) return status;

		HttpPost post = null;
		CloseableHttpResponse response = null;

        // determine the status of a response
        StatusLine statusLine;

        try {
        	post = new HttpPost(url);
           	
            if ( id == null )
           		post.addHeader("User-Agent", "Utils HTTP Post");
           	else 
           		post.addHeader("User-Agent", "Utils HTTP Post " + id);
           
            // The content type is set explicitly so that the UTF-8 charset is named in the header.
            post.setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            
            List<NameValuePair> postparams =new ArrayList<NameValuePair>();

            // Add support for Parameters - must it be an arraylist?
           	Iterator<String> paramsIterator = params.keySet().iterator();
           	while(paramsIterator.hasNext()) {
           		String param = paramsIterator.next();
           		Object obj = params.get(param);
           		if (obj != null) {
           			if (obj.getClass() == String.class) {
           				String value = (String) obj;
           				postparams.add(new BasicNameValuePair(param,  value));
           			}
           			else if (obj.getClass() == ArrayList.class) {
           				@SuppressWarnings("unchecked")
        				ArrayList<String> values = (ArrayList<String>) obj;
           				for (int i=0; i < values.size(); i++) {
           					postparams.add(new BasicNameValuePair(param,  values.get(i)));
           				}
           			}
           			else if (obj.getClass() == Vector.class) {
           				@SuppressWarnings("unchecked")
        				Vector<String> values = (Vector<String>) obj;
           				for (int i=0; i < values.size(); i++) {
           					postparams.add(new BasicNameValuePair(param,  values.get(i)));
           				}
           			}

           			else {
           				logger.error(param + " is not a String or a ArrayList. Ignored");
           			}
           		}
           		else {
           			logger.warn(param + " is null. Ignored");
           		}
           	}
            
            UrlEncodedFormEntity form = new UrlEncodedFormEntity(postparams,"utf-8");

            post.setEntity(form);

            response = httpClient.execute(post);
            statusLine = response.getStatusLine();
            status = statusLine.getStatusCode();
        }
        catch (Exception e) {
          	logger.error("HTTP POST failed for " + url + " reason: " + e.getMessage() );
        	return status;
        } finally {
    	    
			if ( response != null) { // try to read in the content generated
		        HttpEntity entity = response.getEntity();
		        if ( entity != null ) {
		        	EntityUtils.consumeQuietly(entity);
		             
		        }
			}

			if ( post != null)
				post.abort();
        }

        return status;
	}

	
	/*
	 * 
	 * Careful invoking this shuts down the shared connection manager: all the calls stop working !
	 * 
	 */
	
	public void destroy() {
		// The pool is static, so after this call every instance's requests throw inside their try
		// blocks and return -1.
		connectionManager.shutdown();		
	}
	

	/**
	 * Posts a file together with two text parameters and prints the resulting status code, or -1.
	 * The first argument overrides the URL and the second overrides the file path.
	 */
	public static void main(String[] args) {
		HTTP http = new HTTP();
		HashMap<String, String> params = new HashMap<String, String> ();
		params.put("name", "testFile.bin");
		params.put("path", "c:/temp");
		
		// args: [url [file]]; without them the fixed address and file are used
		String url = args.length > 0 ? args[0] : "http://203.0.113.10/FS";
		File f= new File(args.length > 1 ? args[1] : "c:/temp/reallBinary.hex");
		int retCode = http.Post(url,f, params);
		System.out.println(retCode);

	}

}
