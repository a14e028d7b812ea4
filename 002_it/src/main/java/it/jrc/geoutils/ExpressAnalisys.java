package it.jrc.geoutils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * This interface needs to be realized in order to create various express services
 *
 */
 public interface ExpressAnalisys
{
	 /**
	  * Analyze set of articles and modifies info about geo items according to received articles. 
	  * @param serviceid - id of the express service
	  * @param info - geo resources to analyze
	  * @param clear - if true old clusters should be cleared.
	  * @return resulting geo resources
	  * @throws FileNotFoundException
	  * @throws IOException
	  */
	public ArrayList<GeoResource> analyze(String serviceid, ArrayList<GeoResource> info, boolean clear) throws FileNotFoundException, IOException; 
	
	/**
	 * Will be called when created new express of this service type
	 * @param serviceid - id of the express service
	 * @return result of the initialization
	 * @throws IOException
	 */
	public boolean init(String serviceid) throws IOException;	 	 

}
