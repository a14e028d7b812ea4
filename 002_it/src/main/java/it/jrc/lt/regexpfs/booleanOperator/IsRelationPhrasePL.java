/*
 * Boolean operator that rejects known exception phrases. It reads the phrases line by line,
 * trimmed, from a UTF-8 resource located relative to FunctionalOperator. computeValue returns
 * false only when the first argument is non-empty and in that set.
 */
package it.jrc.lt.regexpfs.booleanOperator;

import it.jrc.lt.regexpfs.funop.FunctionalOperator;
import it.jrc.lt.regexpfs.module.ProcessingException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;

/**
 * IsRelationPhrasePL is a boolean operator returning false if the
 * argument equals a known exception pattern
 */

public class IsRelationPhrasePL extends BooleanOperator {
	
	/**
	 * Shared by all instances; each constructor call rereads the resource into a new set, and a
	 * missing resource leaves the previous value in place.
	 */
	private static HashSet<String> myPatterns;
	
	
	/**
	 * private method 
	 * @throws ProcessingException
	 */
    private static void instantiatePatterns() throws ProcessingException {
    	
    	try{
		
		URL pURL = FunctionalOperator.class.getResource("resources/relation_phrase_exceptions_PL");
		if ( pURL != null ) {
			myPatterns = new HashSet<String>();
			BufferedReader in = new BufferedReader(new InputStreamReader(pURL.openStream(),"UTF-8"));
			String st;
			while ( (st = in.readLine()) != null ) {
				myPatterns.add(st.trim());
			}
			in.close();
		}
	}
	catch ( Exception e ) {
		// Any read error surfaces as ProcessingException, so the constructor fails.
		throw new ProcessingException("Could not read patterns from URL");
	}
		
    }
    
    	public IsRelationPhrasePL() throws ProcessingException 	{
    		instantiatePatterns();
    	}
    	// @overrides
	public String getName(){
		return "IsRelationPhrasePL";
	}
		
	public boolean computeValue(String[] args) {
		
		 // The argument is compared untrimmed against trimmed patterns, so " abc" does not match
		 // the pattern "abc".
		 if ((args[0] != null) && !(args[0].equals("")) && myPatterns.contains(args[0])) return false;
		 else return true;
	}
}
