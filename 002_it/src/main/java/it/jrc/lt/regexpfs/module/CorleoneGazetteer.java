/*
 * Wraps a gazetteer as a pipeline module that looks up entries over the token list produced by a
 * separately named tokenizer module. initialize reads the tokenizer name and resource file from
 * the module properties, loads and configures the gazetteer, and then builds the single-type
 * attribute tables. performTask fetches the tokenizer's native results from the ResultPool and
 * returns the raw matches, which convertResult turns into feature structures.
 * createTypesAttributes must run after the gazetteer settings are applied, because the attribute
 * names come from the loaded resource.
 */
package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.gazetteer.AbstractDisjunctionOfGazetteerItems;
import it.jrc.lt.core.component.gazetteer.AbstractGazetteer;
import it.jrc.lt.core.component.gazetteer.AbstractGazetteerItem;
import it.jrc.lt.core.component.gazetteer.Attribute;
import it.jrc.lt.core.component.gazetteer.Attributes;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class CorleoneGazetteer extends Module { 

	/**
	 * Type index given to every feature structure produced here; 0 is the position of "gazetteer"
	 * in gazetteerTypes, the only type this module declares.
	 */
	private static short GAZETTEER = 0;

	private AbstractGazetteer gazetteer = AbstractGazetteer.createInstance("basicGazetteer");
	private String TokenizerName = null;
	private String searchStrategy ;
	
	// For a single type
	private static String[] gazetteerTypes = {"gazetteer"};
	
	// List of all gazetteer types
	private ArrayList<String> gazetteerTypesList;

	/**
	 * Maps the single type name to its ordered attribute names; filled by createTypesAttributes
	 * and null until initialize gets that far.
	 */
	private HashMap<String, ArrayList<String>> gazetteerAttributeLists;

	/**
	 * Maps an attribute name to its index in the gazetteer's Attributes, which is also its slot in
	 * each feature structure, e.g. the third attribute read maps to 2.
	 */
	private HashMap<String, Integer> attributeToNumber;

	/**
	 * Creates in-memory representation of all types and their attributes 
	 * from the attributes of the gazetteer. 
	 * Used by getTypes() and getAttributeNames(String type) 
	 */
	private void createTypesAttributes() {
		// Every table is rebuilt from scratch on each call, so a repeated initialize replaces the
		// earlier tables rather than appending to them.
		gazetteerTypesList = new ArrayList<String>();
		gazetteerTypesList.add(gazetteerTypes[0]);
		gazetteerAttributeLists = new HashMap<String, ArrayList<String>>();
		ArrayList<String> attributeNames = new ArrayList<String>();

		Attributes attributes = gazetteer.getAttributes();
		int numAttributes = attributes.getNumberAttributes();
		attributeToNumber = new HashMap<String, Integer>();
		for (int i = 0; i < numAttributes; i++) {
			Attribute attribute = attributes.getAttribute(i);
			attributeNames.add(attribute.getName());
			attributeToNumber.put(attribute.getName(), i);
		}
		gazetteerAttributeLists.put(gazetteerTypes[0], attributeNames);		
	}

	
	@Override
	protected InputFSArrayList convertResult(Object obj, char[] inputText) {
		// A null native result, which performTask returns when no tokens are available, yields no
		// feature structures.
		if(obj==null) return null;		
		
		@SuppressWarnings("unchecked")
		ArrayList<AbstractDisjunctionOfGazetteerItems> gazetteerObjects = (ArrayList<AbstractDisjunctionOfGazetteerItems>) obj;
		
		int numGazetteerObjects = gazetteerObjects.size(); 
		InputFSArrayList results = new InputFSArrayList(gazetteerObjects.size());
		
		for (int i = 0; i < numGazetteerObjects; i++) {
			AbstractDisjunctionOfGazetteerItems singleResult = gazetteerObjects.get(i);
			int singleResultSize = singleResult.getNumberOfItems(); 
			
			// Each entry is a disjunction of alternative readings; every alternative becomes its
			// own feature structure, so two items in one disjunction give two results.
			for (int j = 0; j < singleResultSize; j++) {
				
				AbstractGazetteerItem res = singleResult.getItem(j); 
				InputFeatureStructure fs = new InputFeatureStructure();
				fs.setType(GAZETTEER);				
				// Character positions are available because initialize calls
				// returnCharacterPositions before applying settings.
				fs.setPosition(res.getStart(), res.getEnd()); 
				// attribute values:
				int numAttr = res.getSize();
				fs.initializeAttributes((byte)attributes[GAZETTEER].length);
				for(int k=0; k<numAttr; k++) {
					String value = res.getValue(k);
					// Names are mapped back to slot indices through attributeToNumber, so an
					// item's own attribute order need not match the declared order.
					fs.setAttribute(attributeToNumber.get(res.getAttributeName(k)), value);					
				}
				results.add(fs);				
			}			
		}		
		return results;		
	}

	@Override
	protected ArrayList<String> getAttributeNames(String type) {
		return gazetteerAttributeLists.get(type); 
	}

	@Override
	protected ArrayList<String> getTypes() {
		return gazetteerTypesList;
	}

	@Override
	protected boolean initialize() {
		// A gazetteer requires additionaly a tokenizer
		Properties myProperties = getModulesConfiguration();				
		// This name is the key used to fetch the tokenizer's results from the ResultPool in
		// performTask, so those results must be in the pool when this module runs.
		String TokenizerName = myProperties.getProperty("TokenizerName");
		this.TokenizerName = TokenizerName;
		
		if(this.TokenizerName == null) {
			Module.loggerMessage("Missing property: \" TokenizerName + \" in configuration file of the module: " + this.getComponentName());
			return false;
		}		

		String GazetteerFile = myProperties.getProperty("ResourceFile");
		if(GazetteerFile == null) {
			Module.loggerMessage("Missing property: \"ResourceFile\" in configuration file of the module: " + this.getComponentName());
			return false;
		}
		
		boolean status = gazetteer.readFromFile(GazetteerFile);
		if( !status ) {
			Module.loggerMessage("Could not initialize the module: " + this.getComponentName() + " via reading the file: " + GazetteerFile);
			return false;
		}		
		Configuration myConfig = Configuration.initializeFrom(myProperties);
		if( myConfig .isNull() ) {
			Module.loggerMessage("Could not initialize the configuration for the module: " + this.getComponentName());
			return false;
		}
		// convertResult relies on these positions for setPosition, which is why they are requested
		// on every initialization, before the settings are applied.
		gazetteer.returnCharacterPositions();  // we will always need positions
		status = gazetteer.applySettings(myConfig);
		// When applySettings fails, the type tables stay unbuilt and false is returned, so
		// getTypes and getAttributeNames give null.
		if( status ) {
			// Both types and attributes can be initialized only after
			// all ressource properties in "gazetteer", 
			// particularly attributes, known		
			createTypesAttributes();
		}
		return status;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object performTask(char[] inputText, ResultPool resultPool) throws ProcessingException {
		ArrayList<AbstractTokenItem> tokens = null;
		try {
			// Any exception thrown by the lookup or the cast is logged and rethrown as a
			// ProcessingException, which stops this task.
			tokens = (ArrayList<AbstractTokenItem>) resultPool.getCurrentNativeResultsForModule(TokenizerName);
		} 
		catch (Exception e) {
			Module.loggerMessage( e.getMessage() );
			throw new ProcessingException("Processing exception while running tokenizer as a submodule by: " + this.getComponentName());				
		}	
		ArrayList<AbstractDisjunctionOfGazetteerItems> resList = null;
		// A null token list leads to a null return rather than an exception, unlike the morphology
		// module.
		if ( tokens != null) { 
			// an empty token list is processed as well
			resList = gazetteer.findMatch(tokens, inputText);	
		}
		return resList;
	}
}
