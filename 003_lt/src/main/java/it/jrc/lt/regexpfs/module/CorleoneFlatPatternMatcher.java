package it.jrc.lt.regexpfs.module;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.flatpatternmatcher.AbstractDisjunctionOfFlatPatternMatcherItems;
import it.jrc.lt.core.component.flatpatternmatcher.AbstractFlatPatternMatcher;
import it.jrc.lt.core.component.flatpatternmatcher.AbstractFlatPatternMatcherItem;
import it.jrc.lt.core.component.flatpatternmatcher.TokenTagger;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.results.ResultPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Tokenizes the input itself, runs the flat pattern matcher over the tokens and emits one
 * "token_chunk" structure with SURFACE, TYPE and SUBTYPE for every matched item.
 */
public class CorleoneFlatPatternMatcher extends Module {
	
	/* Indexes for the types of output produced by the module*/
	private static short TOKEN_CHUNK = 0;
	
	/* Indexes for attributes of the TOKEN_CHUNK type*/
	private static short ATTR_SURFACE = 0;
	/**
	 * These indexes are positions in the row of patternMatcherAttrributes selected by TOKEN_CHUNK,
	 * so they must follow the order SURFACE, TYPE, SUBTYPE.
	 */
	private static short ATTR_TYPE = 1;
	private static short ATTR_SUBTYPE = 2;
	
	/* The list of lists of types and attribute names, which represent the output of the module*/
	private static String patternMatcherTypes[] = {"token_chunk"};
	/**
	 * Row i lists the attribute names of patternMatcherTypes[i], so both arrays must keep the same
	 * length and order.
	 */
	private static String patternMatcherAttrributes[][] = {
		{"SURFACE", "TYPE", "SUBTYPE"}
	};
	
	/** The names of types of the output of the module*/
	private static ArrayList<String> patternMatcherTypesList;
	
	/** The names of the attributes of the output types of the module*/
	private static HashMap<String,ArrayList<String>> patternMatcherAttributeLists;
	
	static {
		// Built once when the class loads, so every instance hands out the same list and map
		// objects.
		int numTypes = patternMatcherTypes.length;
		patternMatcherTypesList = new ArrayList<String>();
		patternMatcherAttributeLists = new HashMap<String, ArrayList<String>>();
		for (int i=0; i<numTypes; i++) {
			patternMatcherTypesList.add(patternMatcherTypes[i]);
			ArrayList<String> attributesForType = new ArrayList<String>();
			int numAttributes = patternMatcherAttrributes[i].length;
			for (int j=0; j<numAttributes; j++) {
				attributesForType.add(patternMatcherAttrributes[i][j]);
			}
			patternMatcherAttributeLists.put(patternMatcherTypes[i], attributesForType);
		}
	}
	
	/**
	 * Replaced in initialize(), so this instance is only used if initialize() is never called.
	 */
	private AbstractFlatPatternMatcher patternMatcher = 
			AbstractFlatPatternMatcher.createInstance("basicFlatPatternMatcher");
	
	/** The tagger applied to the tokens during the matching*/
	private TokenTagger tokenTagger;
	
	/** The tokenizer, needed to convert character offsets into tokens*/
	private AbstractTokenizer tokenizer = null;
	
	/* Constants used during the interpretation of the configuration file*/
	
	/* The name of the pattern matcher's resource file - needs to be provided*/
	private static final String RESOURCE_FILE = "ResourceFile";
	
	/* The name of the tokenizer's file - needs to be provided*/
	private static final String TOKENIZER_RESOURCE_FILE = "TokenizerResourceFile";
	
	/* If set to true, then whitespace tokens will be produced by the module
	   The default is "true" - so they are produced*/
	private static final String TOKENIZER_PRODUCES_WHITESPACES = 
			"TokenizerProducesWhitespaces";
	
	/** The name of the token tagger that will be used during the matching*/
	private static final String TOKENTAGGER = "TokenTagger";
	
	/** The name of the token tagger's configuration file*/
	private static final String TOKENTAGGER_CONFIGURATION_FILE = "TokenTaggerConfigurationFile";
	
	/**
	 * Initialize the module: the tokenizer, the token tagger and the pattern matcher,
	 * using the settings from the configuration file
	 */
	protected boolean initialize() {
		Properties myProperties = getModulesConfiguration();
		
		/* Read the tokenizer's settings and initialize it*/
		tokenizer = AbstractTokenizer.createInstance("basicTokenizer");
		String tokenizerFile = myProperties.getProperty(TOKENIZER_RESOURCE_FILE, "");
		
		// Only the exact, case-sensitive value "true" enables whitespace tokens; "True" or "yes"
		// disables them.
		String producesWhitespaces = 
				myProperties.getProperty(TOKENIZER_PRODUCES_WHITESPACES, "true");
		
		boolean status = false;
		// The empty default from getProperty is how a missing tokenizer file is detected.
		if (tokenizerFile.compareTo("") != 0) {
			status = tokenizer.readFromFile(tokenizerFile);
			if (status == false) {
				loggerMessage("Could not initialize the tokenizer for module: " +
						getComponentName() +
						" via reading the file: " + tokenizerFile);
				return false;
			}
		} else {
			loggerMessage("Missing property: "+TOKENIZER_RESOURCE_FILE+
					" in configuration file of the module: " +
					getComponentName());
			return false;
		}
			
			
		if (producesWhitespaces.compareTo("true") == 0) {
			tokenizer.produceWhitespaceTokens();
			}
			
		// Checked after the file read because readFromFile returning true does not by itself leave
		// the tokenizer usable.
		if ((tokenizer.isNullComponent()==true) || (tokenizer.hasBeenInitialized()==false)){
			loggerMessage("Problems encountered while initializing the tokenizer for module: " +
					getComponentName());
			return false;
			}
		
		/*Initialize the tagger that will used during the matching process*/
		String tokenTaggerName = myProperties.getProperty(TOKENTAGGER, "");
		
		// If this property is absent, an empty file name goes to the tagger, which decides whether
		// that is acceptable.
		String tokenTaggerFile = myProperties.getProperty(TOKENTAGGER_CONFIGURATION_FILE, "");
		
		tokenTagger = TokenTagger.getInstance(tokenTaggerName);
		if (tokenTagger == null) {
			loggerMessage("Could not initialize the tagger named: "+
					tokenTaggerName+" while launching the flat pattern matcher");
			return false;
			}
		status = tokenTagger.initialize(tokenTaggerFile);
		if (status == false) {
			loggerMessage("Could not initialize the tagger named: "+
					tokenTaggerName + " while reading the configuration file: "+
					tokenTaggerFile);
			return false;
		}
		
		
		
		// No default here, so only an absent property is caught; an empty value still reaches
		// readFromFile.
		String MatcherFile = myProperties.getProperty(RESOURCE_FILE);
		
		if (MatcherFile == null) {
			loggerMessage("Missing property: \"" + RESOURCE_FILE +
					"\" in configuration file of the module: " +
					getComponentName());
			return false;
		}
		
		patternMatcher = AbstractFlatPatternMatcher.createInstance("basicFlatPatternMatcher");
		
		boolean matcherStatus = patternMatcher.readFromFile(MatcherFile);
		if (matcherStatus == false) {
			loggerMessage("Could not initialize the module: " +
					getComponentName() +
					" via reading the file: " + MatcherFile);
			return false;
		}
		
		Configuration myConfig = Configuration.initializeFrom(myProperties);
		if (myConfig.isNull() == true) {
			loggerMessage("Could not initialize the configuration for the module: " +
					getComponentName());
			return false;
			}
		
		matcherStatus = patternMatcher.applySettings(myConfig);
		// convertResult indexes inputText with each item's start and end, so positions must be
		// character offsets, not token numbers.
		patternMatcher.returnCharacterPositions();
		
		// An applySettings failure ends initialization here without a log message.
		if ((matcherStatus == false) || (patternMatcher.isNullComponent()==true)
			|| (patternMatcher.hasBeenInitialized()==false)){
			return false;
		}
		
		return true; //if there are no obstacles - it has been initialized correctly
	}
	
	/**
	 * tokenTagger stays null until initialize() succeeds.
	 */
	protected CorleoneFlatPatternMatcher() {
		tokenTagger = null;
	}
	
	/**
	 * Returns the list of output types
	 */
	protected ArrayList<String> getTypes() {
		return patternMatcherTypesList;
	}
	
	/**
	 * Returns the attribute names of the given output type
	 */
	protected ArrayList<String> getAttributeNames(String type) {
		return (ArrayList<String>)patternMatcherAttributeLists.get(type);
	}
	
	/**
	 * Copies the inclusive range start..end, collapsing each whitespace run to one space. Leading
	 * and trailing whitespace is not dropped. Example: "New \t York" at 0..9 (10 chars) gives "New
	 * York" (8 chars). end == start-1 gives "", and a range outside inputText throws.
	 */
	private String extractProperSurfaceForm(char inputText[],
		int start, int end) {
		
		int len = end - start + 1;
		// At most one char is written per input char, so count never exceeds len.
		char[] surface = new char [len]; //maximal size
		boolean readWhitespaces = false;
		int count = 0;
		
		for (int i=0; i<len; i++){
			char c = inputText[start+i];
			if (Character.isWhitespace(c)) {
				if (readWhitespaces == false) {
					readWhitespaces = true;
					surface[count++] = ' ';
				}
			}
			else {
				readWhitespaces = false;
				surface[count++] = c;
			}
		}
		
		String result = new String(surface, 0, count);
		
		return result;
	}
	/**
	 * Converts the output of the AbstractFlatPatternMatcher module into an InputFSArrayList
	 */
	protected InputFSArrayList convertResult(Object result, char[] inputText) {
		
		// A null result, as when the tokenizer returned null, becomes null rather than an empty
		// list.
		if (result == null) {
			return null;
		}
		
		/*Convert the result into an ArrayList*/
		
		ArrayList<AbstractDisjunctionOfFlatPatternMatcherItems> tokenChunks = 
				(ArrayList<AbstractDisjunctionOfFlatPatternMatcherItems>) result;
		
		/*The number of objects to convert*/
		int numPatternMatcherObjects = tokenChunks.size();
		
		/*Create an InputFSArrayList, which will be filled*/
		InputFSArrayList results = new InputFSArrayList(tokenChunks.size());
		
		for (int i=0; i<numPatternMatcherObjects; i++) {
			
			/*Convert every item of a single result*/

			AbstractDisjunctionOfFlatPatternMatcherItems singleResult = 
					(AbstractDisjunctionOfFlatPatternMatcherItems) tokenChunks.get(i);
			int singleResultSize = singleResult.getNumberOfItems();
			
			// Every alternative in a disjunction becomes its own structure, so one span can yield
			// several entries.
			for (int j=0; j<singleResultSize; j++) {
				
				AbstractFlatPatternMatcherItem res = 
						singleResult.getItem(j);
				
				InputFeatureStructure fs = new InputFeatureStructure();
				
				fs.setType(TOKEN_CHUNK);
				
				/* Generate the surface form*/
				int start = res.getStart();
				int end = res.getEnd();
				String surface = extractProperSurfaceForm(inputText, start, end);

				// The position keeps the raw offsets even though the surface may be shorter after
				// whitespace collapsing.
				fs.setPosition( start, end); 
				
				/*Initialize all allocated attributes*/
				fs.initializeAttributes((byte)attributes[TOKEN_CHUNK].length);
		
				fs.setAttribute(ATTR_SURFACE, surface);
				fs.setAttribute(ATTR_TYPE, res.getTypeAsString());
				fs.setAttribute(ATTR_SUBTYPE, res.getSubTypeAsString());
				
				results.add(fs);
			}
		}
		return results;
	}
	/**
	 * Executes the FlatPatternMatcher. No parameters are now supplied for possible
	 * dependence on previous modules
	 */
	protected Object performTask(char[] text, ResultPool myResult)
		throws ProcessingException {
		
		/*Run the tokenizer*/
		ArrayList<AbstractTokenItem> tokens = null;
		try {
			tokens = tokenizer.tokenize(text);
		}
		catch(Exception e) {
			// Only the message is logged; the original exception is not attached to the
			// ProcessingException.
			loggerMessage(e.getMessage());
			throw new ProcessingException("Processing exception while running a tokenizer by: "+
			getComponentName());
		}
		
		/*Match tokens*/
		ArrayList<AbstractDisjunctionOfFlatPatternMatcherItems> matchItems = null;
		
		// With null tokens the method returns null, which convertResult passes on as null.
		if (tokens != null) {
			matchItems = patternMatcher.findMatch(tokens, text, tokenTagger);
		}
		
		return matchItems;
	}
}
