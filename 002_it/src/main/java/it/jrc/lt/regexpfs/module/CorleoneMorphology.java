/*
 * Turns morphology lookups over tokenizer output into feature structures, one per reading, each
 * typed by part of speech. Static tables fixed at class load define fifteen POS types, a
 * one-letter code for each, their attribute names and, for each attribute, the position in the
 * item's tag that holds its value. initialize loads and configures the morphology resource, and
 * performTask fetches the named tokenizer's tokens from the ResultPool and runs findMatch.
 * convertResult maps each reading's POS letter to a type index and fills BASE, SURFACE and the
 * single-letter tag attributes.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.morphology.AbstractDisjunctionOfMorphologyItems;
import it.jrc.lt.core.component.morphology.AbstractMorphology;
import it.jrc.lt.core.component.morphology.AbstractMorphologyItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

public class CorleoneMorphology extends Module { 

	private AbstractMorphology morphology = AbstractMorphology.createInstance("multextMorphology");
	private String TokenizerName = null;
	
	// Morphology POS
	private static String[] morphologyTypes = {"noun","verb","adjective", "pronoun","determiner","article","adverb","adposition","conjunction","numeral","interjection","residual","abbreviation", "particle","unknown"};
	
	/**
	 * Parallel to morphologyTypes: the letter at index i is the POS code for type i, e.g. 'V' for
	 * verb at index 1.
	 */
	private static char[] morphologyTypesAbbrev = {'N','V','A','P','D','T','R','S','C','M','I','X','Y','Q','U'};

	/**
	 * Lookup from a POS letter to its type index, with -1 for unused codes; built in the static
	 * block.
	 */
	private static short[] abbrevToID;
	
	/**
	 * These slot indices hold for every POS because each row of morphologyAttrributes starts with
	 * BASE and then SURFACE.
	 */
	private static int ATTR_BASE = 0;
	private static int ATTR_SURFACE = 1;

	/**
	 * Row i lists the attributes of type i in slot order; its length sets how many slots a feature
	 * structure of that type gets.
	 */
	private static String[][] morphologyAttrributes = new String[][]
		{ // NOUN
		  { "BASE", "SURFACE", "TYPE", "GENDER", "NUMBER", "SEM_1", "SEM_2", "CASE" }, 
		  // VERB
		  { "BASE", "SURFACE", "TYPE",  "VFORM", "TENSE", "PERSON", "NUMBER", "GENDER", "SEM_1", "SEM_2", "ASPECT" }, 
		  // ADJECTIVE
		  { "BASE", "SURFACE", "TYPE", "DEGREE", "GENDER", "NUMBER", "CASE" }, 
		  // PRONOUN
		  { "BASE", "SURFACE", "TYPE", "PERSON", "GENDER", "NUMBER", "CASE" }, 
		  // DETERMINER
		  { "BASE", "SURFACE", "TYPE", "PERSON", "NUMBER", "GENDER", "CASE" }, 
		  // ARTICLE
		  { "BASE", "SURFACE", "TYPE", "GENDER", "NUMBER", "CASE" }, 
		  // ADVERB
		  { "BASE", "SURFACE", "TYPE", "DEGREE" }, 
		  // ADPOSITION
		  { "BASE", "SURFACE", "TYPE", "CASE", "GENDER", "NUMBER"  }, 
		  // CONJUNCTION
		  { "BASE", "SURFACE", "TYPE", "COORD_TYPE" }, 
		  // NUMERAL
		  { "BASE", "SURFACE", "TYPE", "GENDER", "NUMBER", "CASE" }, 
		  // INTERJECTION
		  { "BASE", "SURFACE", "TYPE" }, 
		  // RESIDUAL
		  { "BASE", "SURFACE", "TYPE" }, 
		  // ABBREVIATION
		  { "BASE", "SURFACE", "SYNTACTIC_TYPE" }, 
		  // PARTICLE
		  { "BASE", "SURFACE", "TYPE" }, 
		  // UNKNOWN
		  { "BASE", "SURFACE" }, 
		};

	// tag positions of the attributes per POS; -1 for BASE and SURFACE
	private static int[][] morphologyAttrributesID;
	
	/**
	 * Filled once in the static block and returned as is by getTypes; its index order matches the
	 * type IDs that convertResult assigns.
	 */
	private static ArrayList<String> morphologyTypesList = new ArrayList<String>();

	private static HashMap<String, ArrayList<String>> morphologyAttributeLists = new HashMap<String, ArrayList<String>>();

	static {
	
		// Each row must be as long as the matching row of morphologyAttrributes, and entry k is
		// the tag position read for attribute k; for VERB, TENSE is slot 4 and reads tag position
		// 2.
		morphologyAttrributesID = new int[][] 
			{ // NOUN
			  { -1, -1, 0, 1, 2, 10, 11, 3 }, 
			  // VERB
			  { -1, -1, 0, 1, 2, 3, 4, 5, 15, 16, 13 }, 
			  // ADJECTIVE
			  { -1, -1, 0, 1, 2, 3, 4 }, 		  
			  // PRONOUN
			  { -1, -1, 0, 1, 2, 3, 4 }, 
			  // DETERMINER
			  { -1, -1, 0, 1, 3, 2, 4 }, 
			  // ARTICLE
			  { -1, -1, 0, 1, 2, 3 }, 
			  // ADVERB
			  { -1, -1, 0, 1 }, 
			  // ADPOSITION
			  { -1, -1, 0, 2, 4, 5 }, 
			  // CONJUNCTION
			  { -1, -1, 0, 2 }, 
			  // NUMERAL
			  { -1, -1, 0, 1, 2, 3 }, 
			  // INTERJECTION
			  { -1, -1, 0 }, 
			  // RESIDUAL
			  { -1, -1, 0 }, 
			  // ABBREVIATION
			  { -1, -1, 0 }, 
			  // PARTICLE
			  { -1, -1, 0 }, 
			  // UNKNOWN
			  { -1, -1 }, 
			};
		
		
		int numTypes = morphologyTypes.length;
		for (int i = 0; i< numTypes; i++) {
			morphologyTypesList.add(morphologyTypes[i]);
			ArrayList<String> attributesForType = new ArrayList<String>();
			int numAttributes = morphologyAttrributes[i].length;
			for(int j = 0; j < numAttributes; j++)
				attributesForType.add(morphologyAttrributes[i][j]);
			morphologyAttributeLists.put(morphologyTypes[i], attributesForType);
		}
		
	
		// The 256 entries let any char value below 256 index the table directly.
		abbrevToID = new short[256];
		Arrays.fill(abbrevToID, (short)-1);		
		int numPOS = morphologyTypesAbbrev.length;
		for (int i = 0; i< numPOS; i++)
			abbrevToID[morphologyTypesAbbrev[i]] = (short)i;
	}
	
	@Override
	protected InputFSArrayList convertResult(Object obj, char[] inputText) {
		if(obj==null) return null;		
		@SuppressWarnings("unchecked")
		ArrayList<AbstractDisjunctionOfMorphologyItems> morphItems = (ArrayList<AbstractDisjunctionOfMorphologyItems>) obj;	
		int numMorphItems = morphItems.size(); 
		// create array twice the size
		InputFSArrayList results = new InputFSArrayList(2*morphItems.size());
		// Reused buffer for turning each one-letter tag value into a String.
		char tagChars[] = new char [1];
		for (int i = 0; i < numMorphItems; i++) {
			AbstractDisjunctionOfMorphologyItems interpretations = morphItems.get(i);
			int singleResultSize = interpretations.getNumberOfItems();
			for (int j = 0; j < singleResultSize; j++) {
				AbstractMorphologyItem singleResult = interpretations.getItem(j);				
				InputFeatureStructure fs = new InputFeatureStructure();
				int start = singleResult.getStart();
				int end = singleResult.getEnd();
				fs.setPosition(start, end); 
				// A reading with POS 'N' gets type 0 and 8 slots, while a letter absent from
				// morphologyTypesAbbrev gives -1.
				short pos = abbrevToID[singleResult.getPos()];
				// Unrecognized POS letters fall back to the unknown type, after the surface text
				// is printed to standard output.
				if(pos < 0) {
					System.out.println("DD " + new String(inputText, start, end-start+1));
					pos = abbrevToID['U'];
				}
				fs.setType(pos);
				int numAttr = morphologyAttrributes[pos].length;
				fs.initializeAttributes((byte)numAttr);
				
				// attribute values:
				fs.setAttribute(ATTR_SURFACE, new String(inputText, start, end-start+1));
				
				char[] lemma = singleResult.getLemma();
				// BASE is left unset when the reading has no lemma.
				if(lemma!=null)
					fs.setAttribute(ATTR_BASE, new String(lemma));
								
				// The first two slots, BASE and SURFACE, do not come from the tag, so a noun reads
				// six tag letters into slots 2 to 7.
				int numOtherAttributes = numAttr - 2;
				for(int k = 0; k < numOtherAttributes; k++) {
					// Each value is one tag character; for a noun, slot 5 (SEM_1) reads tag
					// position 10.
					tagChars[0] = singleResult.getTag(morphologyAttrributesID[pos][k+2]);					
					fs.setAttribute(2+k, new String(tagChars));
				}			
				results.add(fs);
			}
		}	
		return results;
	}

	@Override
	protected ArrayList<String> getAttributeNames(String type) {
		return morphologyAttributeLists.get(type);
	}

	@Override
	protected ArrayList<String> getTypes() {
		return morphologyTypesList;
	}

	@Override
	protected boolean initialize() {
		// A POS tagger requires additionaly a tokenizer
		Properties myProperties = getModulesConfiguration();				
		// This name keys the ResultPool lookup in performTask.
		String TokenizerName = myProperties.getProperty("TokenizerName");
		this.TokenizerName = TokenizerName;
		
		if(this.TokenizerName == null) {
			Module.loggerMessage("Missing property: \" TokenizerName + \" in configuration file of the module: " + this.getComponentName());
			return false;
		}		

		String MorphologyFile = myProperties.getProperty("ResourceFile");
		if(MorphologyFile == null) {
			Module.loggerMessage("Missing property: \"ResourceFile\" in configuration file of the module: " + this.getComponentName());
			return false;
		}
		
		boolean status = morphology.readFromFile(MorphologyFile);
		if( !status ) {
			Module.loggerMessage("Could not initialize the module: " + this.getComponentName() + " via reading the file: " + MorphologyFile);
			return false;
		}		
		Configuration myConfig = Configuration.initializeFrom(myProperties);
		if( myConfig .isNull() ) {
			Module.loggerMessage("Could not initialize the configuration for the module: " + this.getComponentName());
			return false;
		}						
		// Unlike in the gazetteer module, nothing else needs setting up after the settings,
		// because the type and attribute tables are static.
		return(morphology.applySettings(myConfig));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object performTask(char[] inputText, ResultPool resultPool) throws ProcessingException {
		ArrayList<AbstractTokenItem> tokens = null;
		try {
			tokens = (ArrayList<AbstractTokenItem>) resultPool.getCurrentNativeResultsForModule(TokenizerName);
		} catch (Exception e) {
			//log failure to obtain tokenizer output
			Module.loggerMessage( e.getMessage() );
			//terminate processing for all
			throw new ProcessingException("Processing exception while accessing results of the tokenizer by the component: " + this.getComponentName());				
		}
		ArrayList<AbstractDisjunctionOfMorphologyItems> result = null;
		// An empty token list still reaches findMatch; only a null list is treated as an error.
		if ( tokens != null) { 
			result = morphology.findMatch(tokens, inputText);
		}
		else {
			//log incompatibility between available module and requested tokenizer
			Module.loggerMessage("Morphology named: " + this.getComponentName() + " requires tokenizer results returned by: " + this.TokenizerName + ". They are not available.");
			//terminate processing for all
			throw new ProcessingException("Processing exception while running tokenizer as a submodule by: " + this.getComponentName());			
		}
		return result;
	}
}
