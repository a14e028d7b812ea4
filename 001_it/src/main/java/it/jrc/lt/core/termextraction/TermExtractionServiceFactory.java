/*
 * Builds a new service from its name, runs initialize with the given properties and returns it.
 * Initialization errors propagate as TermExtractionServiceException, as do unrecognized names.
 */
package it.jrc.lt.core.termextraction;

import java.util.Properties;

/**
 * The factory used to instantiate and initialize a Term Extraction Service from its name
 *
 */
public class TermExtractionServiceFactory {

	public static TermExtractionService getService(String name, Properties serviceProperties) throws TermExtractionServiceException{
		// Names must match exactly and are case-sensitive. A null name throws NullPointerException
		// from compareTo.
		if(name.compareTo("TermFrequencyBased")==0){
			TermExtractionService tes = new TermFrequencyBasedService();
			tes.initialize(serviceProperties);
			return tes;
		}
		else if(name.compareTo("Rake")==0){
			TermExtractionService tes = new RakeService();
			tes.initialize(serviceProperties);
			return tes;
		}
		else if(name.compareTo("KPMiner")==0){
			TermExtractionService tes = new KPMinerService();
			tes.initialize(serviceProperties);
			return tes;
		}
		else if(name.compareTo("Yake")==0){
			TermExtractionService tes = new YAKEService();
			tes.initialize(serviceProperties);
			return tes;
		}
		else throw new TermExtractionServiceException("Unknown Term Extraction Service: "+name);
		
	}

}
