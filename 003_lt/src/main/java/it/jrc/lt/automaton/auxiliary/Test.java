/*
 * Runs a grammar interpreter over a fixed character array. It reads properties from a
 * configuration file, launches the interpreter with them and applies it to the text. It then walks
 * the result as a list of disjunctions, each holding feature structures. The walk only calls
 * accessors and discards their results, so nothing is printed or returned.
 */
package it.jrc.lt.automaton.auxiliary;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureDisjunction;

import java.util.Properties;

public class Test {
	
	public static void main(String[] args) {
		
		String configurationFile = "applicationConfigFileName.txt";
		
		char[] myText = {'m', 'y', ' ', 't', 'e', 'x', 't'};
		
		
		// Application initialization
		GrammarInterpreter gInterpreter = new GrammarInterpreter();
		
		Properties confProperties = gInterpreter.readProperties(configurationFile);
		
		boolean status = gInterpreter.launch(confProperties);
		
		// A false status from launch ends main before any text is processed.
		if (!status) { return; }
		
		
		// Apply grammar on the text
		
		InputFSDArrayList myResult = gInterpreter.applyOnText(myText);
		
		if (myResult == null) { return; }
		
		
		// Walk through the result
		
		int numDisjunctions = myResult.size();
		
		for (int i = 0; i < numDisjunctions; i++) {
			InputFeatureStructureDisjunction currentDisj = myResult.get(i);
			
			int numFeatureStructures = currentDisj.getLen();
			
			for (int j = 0; j < numFeatureStructures; j++) {
				InputFeatureStructure currentStruct = currentDisj.getFeatureStructure(j);
				
				currentStruct.getStart();
				currentStruct.getEnd();
				
				short typeID = currentStruct.getType();
				gInterpreter.getTypeName(currentStruct.getType());
				
				int numFeatures = currentStruct.getLen();
				
				// The same k serves as the attribute index for the type and as the value index, so
				// names and values pair by position.
				for (int k = 0; k < numFeatures; k++) {
					gInterpreter.getAttributeName(typeID, k);
					currentStruct.getValue(k);
				}
				
			} // End of structures in a disjunction
			
		} // End of disjunctions
		
	} // End main
	
} // End class
