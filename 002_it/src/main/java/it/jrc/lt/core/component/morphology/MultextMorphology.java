/*
 * Builds a morphological dictionary from a MULTEXT word list and answers lookups against it.
 * initialize reads tab-separated form, lemma and tag lines, rewrites each as form:lemma:tag and
 * compiles them into a minimized letter automaton; writeToStream and readFromStream persist the
 * entry count, the automaton and the language code in that order. A lookup feeds the word plus ':'
 * to the automaton and splits each remaining path label into lemma, part-of-speech character and
 * attribute list. findMatch walks a token list, falls back to the language-specific component on
 * misses and can emit a placeholder for words still unknown.
 */
package it.jrc.lt.core.component.morphology;

import it.jrc.lt.core.component.Component;
import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.ConfigurationFeature;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA;
import selritor.fs.letterfs.fsa.DictionaryLetterFSATraversing;
import selritor.fs.letterfs.fsa.DynamicLetterMarkedTravFSAInterface;
import selritor.fs.letterfs.fsa.FiniteStateAlgorithms;
import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;
import selritor.util.strings.StringFunctions;

final class MultextMorphology extends AbstractMorphology {

	private int numberOfEntries;
	private Language language;
	private DictionaryLetterFSA automaton = null;
	/**
	 * Transient, so it is rebuilt from language by both readFromStream and initialize; findMatch
	 * calls it for every token the dictionary misses, so one of those must run first.
	 */
	private transient LanguageSpecificTreatment specialComponent;

	/**
	 * Separator of the MULTEXT item elements in the dictionary
	 */
	private static final char  BOUNDARY_MARKER = ':'; // also marks the "end of word"	

	/**
	 * Reports ready once language and automaton are set; specialComponent is not checked here,
	 * though findMatch needs it.
	 */
	public boolean hasBeenInitialized() {
		if (language == null) {
			return false;
		}
		if (automaton == null) {
			return false;
		}

		return true;
	}

	public Language getLanguage() {
		return language;
	}

	public int getNumberEntries() {
		return numberOfEntries;
	}

	/**
	 * Method for converting entries from a MULTEXT file. 
	 * @param multextEntries list of entries (form, lemma and attribute list separated by tabs)
	 * @return entries converted to the format: form boundarymarker lemma boundarymarker attributeList
	 * @throws IOException
	 */
	private String[] convertMultextResources(String[] multextEntries) throws IOException {
		StringTokenizer ST;
		int size = multextEntries.length;		
		String form, lemma, attrList, pattern;
		// Lookup table indexed directly by char value, 65536 slots, marking which first characters
		// of a tag are accepted part-of-speech codes.
		boolean[] validPOS = new boolean[Character.MAX_VALUE + 1];
		Arrays.fill(validPOS, false);
		char[] partOfSpeechCodes = MultextPartOfSpeech.getPosCodes();

		for (char c : partOfSpeechCodes) {
			validPOS[c] = true;
		}


		// Rewrites the array in place and returns that same array; blank lines stay as empty
		// strings and still count toward numberOfEntries, while any malformed line aborts the
		// whole conversion with null.
		for (int i = 0; i < size; i++) {

			if (multextEntries[i].length() > 0 ) {
				ST = new StringTokenizer(multextEntries[i], "\t", false);	
				// Exactly three tab-separated fields are required; StringTokenizer merges adjacent
				// tabs, so an empty field also makes the count fail here.
				if (ST.countTokens() != 3) {
					Component.loggerMessageAndReturn("The line: " + multextEntries[i] + " is not in MULTEXT format");
					return null;
				}
				form = ST.nextToken();
				lemma = ST.nextToken();
				// A lemma of "=" means the lemma equals the form, e.g. form house with lemma = is
				// stored with lemma house.
				if (lemma.compareTo("=") == 0) {
					lemma = form;
				}			
				// When FormingPattern yields a pattern it replaces the full lemma; the lookup
				// methods recognise such lemmas by a leading '+' and rebuild them from the surface
				// form with reconstructWord.
				pattern = StringFunctions.FormingPattern(form,lemma);
				if (pattern != null) {
					lemma = pattern;
				}
				attrList = ST.nextToken();

				// The first tag character is the part of speech read back later just after the
				// lemma's ':', so it must be one of MultextPartOfSpeech's codes; the tokenizer
				// never returns an empty token, so charAt(0) always exists.
				if (!validPOS[attrList.charAt(0)]) {
					Component.loggerMessageAndReturn("The input file: " + multextEntries[i] + " is not in MULTEXT format (POS code invalid)");
					return null;
				}

				// Stored as form:lemma:tag, so walking form followed by ':' leaves lemma:tag as
				// the path label; a ':' inside the form or lemma would shift these split points.
				multextEntries[i] = form + BOUNDARY_MARKER + lemma + BOUNDARY_MARKER + attrList;				
			}
		}
		return multextEntries;
	}

	/*
	 * Prepare the input for the automaton searching
	 */
	private char[] prepareInputForSearch(char[] word, int start, int end) {
		// Copies the first end-start+1 characters of word and appends BOUNDARY_MARKER, e.g. cats
		// becomes cats:, so only complete forms match and not prefixes of longer entries.
		char[] temp = new char[(end - start + 1) + 1];
		System.arraycopy(word, 0, temp, 0, end - start + 1);
		temp[temp.length - 1] = BOUNDARY_MARKER;
		return temp;
	}

	private char[] prepareInputForSearch(char[] word) {
		return prepareInputForSearch(word, 0, word.length - 1);
	}

	/*
	 * Assesses if a word given as input is in the Multext dictionary or not
	 */

	public boolean contains(char[] word) {		
		return applyAutomaton(prepareInputForSearch(word)) != null;
	}

	/*
	 * Applies automaton given input as char array. If no match found and not in case sensitive mode, tries the downcased input
	 */
	private DictionaryLetterFSA.State applyAutomaton(char[] temp) {
		// Tries the exact characters first; only when that fails and the morphology is
		// case-insensitive is the downcased traversal attempted, so a form listed with capitals is
		// still found by its exact spelling.
		DictionaryLetterFSA.State currentState = DictionaryLetterFSATraversing.delta(automaton, temp);
		if (currentState == null) {
			if (!isCaseSensitive()) {
				currentState = DictionaryLetterFSATraversing.deltaDowncased(automaton, temp);
			}
		}
		return currentState;
	}

	/*
	 * returns a list with encoded data or null if no match is found. Each string has the format
	 * lemma;boundarymarker;pos;featurelist 
	 */
	private StringArrayList getLabels(char[] word, int start, int end) {
		DictionaryLetterFSA.State currentState = applyAutomaton(prepareInputForSearch(word, start, end));
		// The labels are the remaining paths from the state reached after form:, one per reading
		// stored for that form.
		return (currentState != null) ? DictionaryLetterFSATraversing.getPathLabels(currentState) : null;
	}

	private StringArrayList getLabels(char[] word) {
		return getLabels(word, 0, word.length - 1);
	}

	/*
	 * returns the disjunction of morphological readings of the word, or null if it is unknown
	 */
	public AbstractDisjunctionOfMorphologyItems search(char[] word) {
		StringArrayList labels = getLabels(word);
		return ((labels != null) ? getMultextInterpretations(labels, 0, word.length - 1, word) : null);
	}

	public String[] getLemma(char word[]) {
		StringArrayList labels = getLabels(word);
		if (labels == null) {
			return null;
		}

		int size = labels.size();
		HashSet<String> mySet = new HashSet<String>();

		String label, lemma;
		int startFeatureList;

		for (int i = 0; i < size; i++) {
			label = labels.get(i);
			// Scans to the first ':'; labels built from converted entries always hold one, so the
			// loop stops inside the string, and the text before it is the lemma.
			startFeatureList = 0;
			while (label.charAt(startFeatureList) != BOUNDARY_MARKER)  startFeatureList++;
			lemma = label.substring(0, startFeatureList);
			// A lemma starting with '+' is rebuilt from the word exactly as given, without the
			// lowercasing that getMultextInterpretations applies.
			if (lemma.charAt(0) == '+') {
				lemma = StringFunctions.reconstructWord(lemma, new String(word));
			}

			// Readings that share a lemma collapse to one, so the array can be shorter than labels
			// and its order follows HashSet iteration, not the dictionary.
			if (!mySet.contains(lemma)) {
				mySet.add(lemma);
			}
		}
		String [] result = new String[size = mySet.size()];

		int count = 0;
		for (String s : mySet) {
			result[count++] = s;
		}

		return result;
	}

	public String getPartOfSpeech(char[] word) {
		StringArrayList labels = getLabels(word);
		if (labels == null) {
			return null;
		}

		int size = labels.size();
		HashSet<Character> mySet = new HashSet<Character>();

		String label;
		int startFeatureList;

		for (int i = 0; i < size; i++) {
			label = labels.get(i);
			startFeatureList = 0;
			while (label.charAt(startFeatureList) != BOUNDARY_MARKER) {
				startFeatureList++;
			}
			// The character right after the lemma's ':' is the part of speech; e.g. one noun and
			// one verb reading give a two-character string of their codes, in set order.
			char pos = label.charAt(startFeatureList + 1);
			if (!mySet.contains(pos)) {
				mySet.add(pos);
			}
		}

		char[] res = new char[size = mySet.size()];
		int count = 0;
		for (Character c : mySet) {
			res[count++] = c;
		}

		return new String(res);
	}

	private static final class CompilationFeatures {
		/**
		 * Settings read by initialize when compiling from a word list; LanguageCode defaults to
		 * the code of ENGLISH, which is 1.
		 */
		static final ConfigurationFeature NAME = ConfigurationFeature.createFeature("Name", true, "");
		static final ConfigurationFeature ENTRY_FILE = ConfigurationFeature.createFeature("EntryFile", true, "");
		static final ConfigurationFeature CHARACTERSET = ConfigurationFeature.createFeature("CharacterSet", false, "UTF-8");
		static final ConfigurationFeature LANGUAGE_CODE = ConfigurationFeature.createFeature("LanguageCode", false, new Integer(Language.ENGLISH.getCode()).toString());
		static final ConfigurationFeature[] FEATURES = {
			NAME,
			ENTRY_FILE,    
			CHARACTERSET, 
			LANGUAGE_CODE
		};
	}

	protected List<ConfigurationFeature> getCompilationFeatures() {    
		// Wraps the shared static array in an unmodifiable view so callers cannot change the
		// feature set.
		return Collections.unmodifiableList(Arrays.asList(CompilationFeatures.FEATURES));
	}

	/**
	 * Configuration options used for deployment.
	 */
	private static final class DeploymentFeatures {  
		/**
		 * CharacterSet repeats the compilation feature; CaseSensitive and OutputForUnknownWords
		 * are read by applySpecificSettings.
		 */
		static final ConfigurationFeature CHARACTER_SET = ConfigurationFeature.createFeature("CharacterSet", false, "UTF-8");
		static final ConfigurationFeature CASE_SENSITIVE = ConfigurationFeature.createFeature("CaseSensitive", false, "false");
		static final ConfigurationFeature OUTPUT_FOR_UNKNOWN_WORDS = ConfigurationFeature.createFeature("OutputForUnknownWords", false, "true");
		static final ConfigurationFeature[] FEATURES = {      
			CHARACTER_SET, 
			CASE_SENSITIVE,
			OUTPUT_FOR_UNKNOWN_WORDS
		};
	}

	protected List<ConfigurationFeature> getDeploymentFeatures() {    
		return Collections.unmodifiableList(Arrays.asList(DeploymentFeatures.FEATURES));
	}

	protected void applySpecificSettings(Configuration configuration) {
		// Only the exact string "true" switches case-sensitive mode on, and below only "false"
		// switches unknown-word output off; any other value, such as "TRUE", leaves that mode
		// unchanged.
		if (configuration.getFeature(DeploymentFeatures.CASE_SENSITIVE.getName()).compareTo("true") == 0) {
			switchOnCaseSensitiveMode();
		}

		if (configuration.getFeature(DeploymentFeatures.OUTPUT_FOR_UNKNOWN_WORDS.getName()).compareTo("false") == 0) {
			doNotReturnOutputForUnknownWords();
		}
	}

	/**
	 * Returns a list with possible MULTEXT interpretations for the input token
	 * @param labels list of MULTEXT interpretations
	 * @param start start position
	 * @param end end position
	 * @param word the input token
	 * @return one (or more) morphological interpretations
	 */
	private AbstractDisjunctionOfMorphologyItems getMultextInterpretations(StringArrayList labels, int start, int end, char[] word) {
		ArrayList<AbstractMorphologyItem> readings = new ArrayList<AbstractMorphologyItem>();
		int size = labels.size();

		String lemma, attrValList, label;
		char pos;
		int startAttrValList = 0;

		// Each label becomes one reading spanning start..end; e.g. label abc:Xyz splits into lemma
		// abc, part of speech X and attribute list yz.
		for (int i = 0; i < size; i++) { 
			label = labels.get(i);			
			startAttrValList = 0;
			while (label.charAt(startAttrValList) != BOUNDARY_MARKER)  startAttrValList++;
			lemma = label.substring(0, startAttrValList);
			// In case-insensitive mode a pattern lemma is rebuilt from the lowercased word, so it
			// comes out lowercase even when the exact spelling matched.
			if (lemma.charAt(0) == '+') {
				if(isCaseSensitive()) {
					lemma = StringFunctions.reconstructWord(lemma, new String(word));
				} else {
					lemma = StringFunctions.reconstructWord(lemma, new String(word).toLowerCase());
				}
			}
			pos = label.charAt(startAttrValList + 1);
			attrValList = label.substring(startAttrValList + 2, label.length());

			/*We create disjunction of morphological items*/			
			readings.add(new MultextMorphologyItem(start, end, pos, lemma, attrValList));

		}

		// An empty label list gives null rather than an empty disjunction.
		return (readings.size() > 0 ) ? new AbstractDisjunctionOfMorphologyItems(readings) : null;
	}

	public void readFromStream(DataInputStream in) throws IOException {

		// Read order must mirror writeToStream: entry count, automaton, then language code.
		numberOfEntries = in.readInt();
		automaton = DictionaryLetterFSA.getInstance("BASIC");
		automaton.readFromDataInputStream(in);
		// The stored code must match a Language constant; otherwise getLanguage returns null and
		// the next line throws on language.getName().
		language = Language.getLanguage(in.readInt());

		// specialComponent is never written to the stream, so it is recreated here from the
		// restored language.
		specialComponent = LanguageSpecificTreatment.createInstance(language.getName(), this);
	}

	public void writeToStream(DataOutputStream out) throws IOException {
		out.writeInt(numberOfEntries);
		automaton.writeToDataOutputStream(out);
		out.writeInt(language.getCode());
	}

	public MultextMorphology() {
		super();
		language = null;
		this.name = null;
		numberOfEntries = 0;
		specialComponent = null;
	}


	protected boolean initialize(Configuration configuration) {
		Component.loggerMessage("Read Multext resources from file");			
		try {
			String[] entries;

			Component.loggerMessage("Reading entries from: " + configuration.getFeature(CompilationFeatures.ENTRY_FILE.getName()));			

			entries = Files.FileToStringArray(
					configuration.getFeature(CompilationFeatures.ENTRY_FILE.getName()), 
					configuration.getFeature(CompilationFeatures.CHARACTERSET.getName())
			);

			Component.loggerMessage("Compressing entries");			
			// Null here means some line was malformed, and the whole build then reports false.
			entries = convertMultextResources(entries);
			if (entries == null) {
				return Component.loggerMessageAndReturn("Not valid Multext format");
			}
			numberOfEntries = entries.length;

			Component.loggerMessage("Number of Entries: " + entries.length);			
			Component.loggerMessage("Creating an automaton for encoding the data");			

			// Language is resolved after the automaton is built, and setSpecificComponent depends
			// on it already being set.
			automaton = createAutomaton(entries);
			language = setLanguage(configuration);
			Component.loggerMessage("Reading language specic component resources");
			specialComponent = setSpecificComponent(configuration);

			entries = null; // save some memory

			return true;
		} catch(Exception e) {
			Component.loggerMessage("className" + e.toString() + e.getMessage());
			return false;
		}
	}

	//method, sets the specific component for the language already determined
	private LanguageSpecificTreatment setSpecificComponent(Configuration configuration) throws MorphologyException {
		return LanguageSpecificTreatment.createInstance(language.getName(), this);
	}


	//method for setting language from its numeric code
	private Language setLanguage(Configuration configuration) throws MorphologyException {
		String languageCode;
		try {
			languageCode = configuration.getFeature(CompilationFeatures.LANGUAGE_CODE.getName());
			// A non-numeric code throws and is rethrown as MorphologyException; a numeric code
			// with no constant, such as 99, returns null, and setSpecificComponent then fails on
			// language.getName().
			return Language.getLanguage(Integer.valueOf(languageCode));	
		} catch (Exception e) {
			throw new MorphologyException("Invalid language code: " + CompilationFeatures.LANGUAGE_CODE.getName());
		}
	}


	/*
	 * Create an automaton which encodes the dictionary and represents it in a compact form
	 */
	private DictionaryLetterFSA createAutomaton(String[] entries) {
		// Builds a minimal deterministic automaton from the converted entries, then copies it into
		// the BASIC representation used for lookup and serialization.
		DynamicLetterMarkedTravFSAInterface tempAutomaton = 
			FiniteStateAlgorithms.MinDetAutomatonFromListOfWordsX(entries, false, 10, 3, false);

		Component.loggerMessage("Automaton compression");

		DictionaryLetterFSA finalAutomaton = DictionaryLetterFSA.getInstance("BASIC");
		finalAutomaton.initializeFrom(tempAutomaton);
		return finalAutomaton;		
	}

	/**
	 * Search token for searching in Multext dictionary
	 * @param inputText text to process
	 * @param token token to process
	 * @return disjunction of morphological items for input token
	 */
	private AbstractDisjunctionOfMorphologyItems searchToken(char[] inputText, AbstractTokenItem token) {		
		// The token's characters are cut from inputText, and its offsets are passed on so the
		// readings point back into the text.
		char[] form = token.toCharArray(inputText);
		StringArrayList labels = getLabels(form);
		return ((labels != null) ? getMultextInterpretations(labels, token.getStart(), token.getEnd(), form) : null);
	}

	public ArrayList<AbstractDisjunctionOfMorphologyItems> findMatch(ArrayList<AbstractTokenItem> tokens, char[] text) {
		AbstractDisjunctionOfMorphologyItems singleResult;

		int numTokens = tokens.size();
		ArrayList<AbstractDisjunctionOfMorphologyItems> result = new ArrayList<AbstractDisjunctionOfMorphologyItems>(numTokens);		
		
		ArrayList<AbstractDisjunctionOfMorphologyItems> readings = new ArrayList<AbstractDisjunctionOfMorphologyItems>();
										
		int currentPos = 0;		
		
		// readings is cleared each pass and stays empty whenever the dictionary finds the token,
		// so the loop below then adds nothing extra.
		while (currentPos < numTokens) { 
			readings.clear();

			// On a miss the language-specific component may fill readings and returns the index of
			// the last token it handled, which the increment below moves past, so it can consume
			// several tokens; its first reading stands in for this one.
			if ((singleResult = searchToken(text, tokens.get(currentPos))) == null) {		
				//if there is some specific treatment for the input language it is applied 
				currentPos = specialComponent.process(readings, tokens, currentPos, text);
				if (readings.size() > 0) {
					singleResult = readings.get(0);
				}
			}
			
			// The placeholder takes the offsets of the token at currentPos as returned by the
			// component, not necessarily the token first looked up.
			if (singleResult == null && producesOutputForUnknownWords()) {
				singleResult = createOutputForUnknown(tokens.get(currentPos).getStart(), tokens.get(currentPos).getEnd());
			}
						
			// Further readings from the component follow the first, so the result can hold more or
			// fewer entries than tokens; unknown words are dropped when output for them is
			// switched off.
			if (singleResult != null) {
				result.add(singleResult);	
				for (int i = 1; i < readings.size(); i ++) {
					result.add(readings.get(i));
				}
			}		

			currentPos++;
		}
		return result;
	}


	/**
	 * Creates output for unknown word in text.
	 * @param start position of start
	 * @param end position of end
	 * @return disjunction of morphological items with unknown part of speech and no lemma
	 */
	private AbstractDisjunctionOfMorphologyItems createOutputForUnknown(int start, int end) {
		// One item with the UNKNOWN part-of-speech code and empty lemma and attributes, covering
		// start..end.
		AbstractMorphologyItem[] items = new MultextMorphologyItem[1];
		items[0] = new MultextMorphologyItem(start, end, MultextPartOfSpeech.UNKNOWN.getCode(), "", "");		
		return new AbstractDisjunctionOfMorphologyItems(items);
	}
}
