package it.jrc.lt.regexpfs.application;

import it.jrc.lt.regexpfs.GrammarInterpreter;

/**A class meant for applying a REEFS grammar to a document collection.
 * 
 */

public class ApplyGrammar {

	/** Creates an instance of the {@link GrammarInterpreter} class; the name of the
	 *  configuration file is fixed and it is not applied to any documents.
	 *  @param args Not used.*/
	
	public static void main(String[] args){
		
		
		// The interpreter is created but never launched, and the configuration name below is never
		// passed to it.
		GrammarInterpreter gInterpreter = new GrammarInterpreter();

		
		String configFileOfGrammarInterpreter ="violent_event_application_test.cfg";
		
	}
}
