/*
 * Loads the cascaded grammar named by the first command-line argument and prints a report on it to
 * standard output. The report covers each phase's rule count, processing components, search mode
 * and output type, then every output type with its attribute names. All values are gathered into
 * arrays first and printed afterwards. If the file cannot be read, only a single error line is
 * printed.
 */
package it.jrc.lt.regexpfs.application;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.ReefsCascade;
import it.jrc.lt.regexpfs.ReefsGrammar;
import it.jrc.lt.regexpfs.ReefsGrammarTypes;

/**A class providing some information about a cascaded grammar.
 * 
 */


public class GrammarInfo {

	
	public static void main(String[] args){
		
		String cascadedGrammarFile = args[0];
		
		ReefsCascade cascade = new ReefsCascade();
		boolean status = cascade.readFromFile(cascadedGrammarFile);
		
		GrammarInterpreter gInterpreter = new GrammarInterpreter();
		
		
		if(status){
			
			// Cascaded grammar
			// ----------------
			
			int numPhases = cascade.getNumPhases();
			// These four arrays are indexed by phase number, so entry i of each describes the same
			// grammar of the cascade.
			int[] numRules = new int[numPhases];
			String[] components = new String[numPhases];
			String[] searchStrategy = new String[numPhases];
			String[] outputType = new String[numPhases];

			
			for(int i=0; i<numPhases; i++){
				
				ReefsGrammar grammar = cascade.getGrammar(i);
				
				// Number of rules
				numRules[i]=grammar.getNumberOfRules();
				
				// Type of components
				int numComponents = grammar.getNumberComponents();
				// The component names are joined with a single space after each one, so two
				// components A and B give "A B " with a trailing space.
				StringBuffer comps = new StringBuffer();
				for(int j=0;j<numComponents; j++){
					
					comps.append(grammar.getComponentName(j));
					comps.append(" ");
				}
				components[i]=comps.toString();
				
				// Search strategy
				searchStrategy[i]=grammar.getSearchMode();
				
				// Output type
				outputType[i]=grammar.getOutputType();
			
				
			}
			
			
			// Types and attributes
			// --------------------
			
			ReefsGrammarTypes types = cascade.getTypes();
			
			// Types are counted for the whole cascade, not per phase, so this section is printed
			// only once after all levels.
			int numTypes = types.getNumberTypes();
			String[] typeName = new String[numTypes];
			String[] attributes = new String[numTypes];
			
			for(int i=0; i<numTypes; i++){
				
				// Output types
				// ------------
				typeName[i]=types.getTypeName(i);
				
				// Output features
				StringBuffer attribs = new StringBuffer();
				// Attribute names are looked up by type index and attribute index, and are joined
				// the same way as the components.
				int numAttribs = types.getNumberAttributesForType(i);
				for(int j=0;j<numAttribs; j++){
					attribs.append(types.getAttributeName(i, j));
					attribs.append(" ");
				}
				attributes[i]=attribs.toString();
				
				
			}
			
			// Generate the final output
			// -------------------------
			
			// Cascaded Grammar
			System.out.println("Cacsaded Grammar Information for: "+cascadedGrammarFile);
			System.out.println("---------------------------------------------------------");

			System.out.println("Number of levels: "+numPhases);
					
			// The printing loop uses the arrays filled above, so the phases appear in the same
			// order in which they were read.
			for(int i=0; i<numPhases; i++){	
				System.out.println("Level: "+i);
				System.out.println("------------");

				System.out.println("Number of rules: "+numRules[i]);
				System.out.println("Processing components: "+components[i]);
				System.out.println("Search strategy: "+searchStrategy[i]);
				System.out.println("Output type: "+outputType[i]);
				System.out.println("------------");

			}
			
			System.out.println("Information about types and attributes");
			System.out.println("--------------------------------------");
			
			for(int i=0; i<numTypes; i++){
				System.out.println(typeName[i]+": "+attributes[i]);
			}
			
			
		} else {
			// Any failure of readFromFile ends here, and nothing about phases or types is printed.
			System.out.println("The grammar could not be loaded from file.");
		}
		
		
	
		
	}
}
