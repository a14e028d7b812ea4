/*
 * Reports whether a word is absent from a list of exception phrases read from a UTF-8 resource
 * next to FunctionalOperator's class. Each construction rereads that resource into one static set
 * shared by all instances, and computeValue then checks the first argument against it.
 */
package it.jrc.lt.regexpfs.booleanOperator;

import it.jrc.lt.regexpfs.funop.FunctionalOperator;
import it.jrc.lt.regexpfs.module.ProcessingException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;

/** Returns false if the input word appears in the list
 *  of relation phrase exceptions, and true otherwise.  */
public class IsRelationPhrasePL extends BooleanOperator {

	private static HashSet<String> myPatterns=null;
	
	private static void instantiatePatterns() throws ProcessingException {
		try {
			URL pURL = FunctionalOperator.class.getResource("resources/relation_phrase_exceptions_PL");
			if(pURL==null) return;
			myPatterns=new HashSet<String>(); 			
			String st; 
			BufferedReader in=new BufferedReader(
					new InputStreamReader(pURL.openStream(), "UTF-8"));						
			while ((st = in.readLine()) != null)
				myPatterns.add(st.trim());				
			in.close();
		} catch (Exception e) { throw new ProcessingException("Could not read patterns from URL"); }
	  }

	public IsRelationPhrasePL() throws ProcessingException {
		super(); 
		instantiatePatterns();
	}
	
	public String getName() {return "IsRelationPhrasePL";}
	
	public boolean computeValue(String[] args) {		
		// Null or empty input returns true without a lookup; any other input must exactly match a
		// trimmed resource line, because the argument is not trimmed.
		if(args[0]==null || args[0].equals("")) return true;
		if(myPatterns.contains(args[0])) return false;
		return true;
	}
}
