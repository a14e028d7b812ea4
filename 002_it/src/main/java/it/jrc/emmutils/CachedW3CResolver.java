/*
 * Resolves XML entities for a SAX parser from a local cache first, then from the network. A local
 * copy is looked up on the classpath under /w3c/, named by the last path segment of the system ID.
 * If there is none, the entity is downloaded into the temp directory and read from there. The
 * directory of the latest absolute http system ID is stored in urlRoot, so a relative ID only
 * resolves after an absolute one has been seen.
 */
package it.jrc.emmutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CachedW3CResolver implements EntityResolver{
	private static Logger logger=LogManager.getLogger("it.jrc.emmutils.CachedW3CResolver");
	
	private String urlRoot=null;
	
	@Override
	public InputSource resolveEntity(String publicID, String systemID) throws SAXException, IOException {
		logger.info("entity resolver called with publicID:"+publicID+" and systemID:"+systemID);
		
		InputSource entity=null;
		
		//try with local resource
		int ind=systemID.lastIndexOf("/");
		if (systemID.startsWith("http://")) urlRoot=systemID.substring(0,ind);
		String resourceName="/w3c/"+systemID.substring(ind+1);
		InputStream is=getClass().getResourceAsStream(resourceName);
		if (is!=null){
			// Cached resources are decoded as UTF-8, whatever their XML declaration says.
			entity=new InputSource(new InputStreamReader(is,"utf-8"));
			logger.info("succesfully located "+resourceName);
		}
		else{
			String url=null;
			if (systemID.startsWith("http://")) url=systemID;
			else url=urlRoot+systemID.substring(ind);
			//try with remote resource
			try{
				HTTPStream r=new HTTPStream(url);
				// The temp file is named by the last segment alone, so a later entity with the
				// same name overwrites it.
				File resourceFile=new File(System.getProperty("java.io.tmpdir"),systemID.substring(ind+1));
				logger.info("downloading "+url+" into "+resourceFile.getAbsolutePath());
				OutputStream w=new FileOutputStream(resourceFile);
				Utils.copy(r,w);
				r.close();
				entity=new InputSource(new InputStreamReader(new FileInputStream(resourceFile),"utf-8"));
				logger.warn("served "+resourceName+" from "+resourceFile.getAbsolutePath());
			}catch(Exception e){
				// An empty source lets parsing go on without the entity rather than failing.
				entity=new InputSource(new StringReader(""));
				logger.error("could not grab "+url,e);
			}
		}
		return entity;
	}
}
