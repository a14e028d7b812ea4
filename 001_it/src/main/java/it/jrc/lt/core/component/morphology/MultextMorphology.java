package it.jrc.lt.core.component.morphology;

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

	// A Deterministic Finite Automaton, used to store
	// the Multext data
	private DictionaryLetterFSA automaton = null;

	private transient LanguageSpecificTreatment specialComponent;
	
	/**
	 * Separates form, lemma and attributes in each stored entry. Searches append it to the word,
	 * so "cat:" matches only the form "cat" and not "cats". The lemma parsing relies on it too.
	 */
	private static final char BOUNDARY_MARKER = ':';

	public boolean hasBeenInitialized() {
		if (language == null)
			return false;
		if (automaton == null)
			return false;
		return true;
	}

	public Language getLanguage() {
		return language;
	}

	public int getNumberEntries() {
		return numberOfEntries;
	}

	/*
	 * Converts each tab-separated MULTEXT line (form, lemma, attributes)
	 * into the format: FORM:LEMMA:ATTRIBUTES, where the lemma is replaced
	 * by a forming pattern when one can be built from the form. A lemma
	 * "=" stands for the form itself.
	 */
	private String[] convertMultextResources(String[] multextEntries)
			throws IOException {
		//assuming that the POS tag is a single character
		boolean[] validPOS = new boolean[65536];
		Arrays.fill(validPOS, false);
		for (char c : MultextPartOfSpeech.getPosCodes())
			validPOS[c] = true;
		int size = multextEntries.length;
		for (int i = 0; i < size; i++)
			if (multextEntries[i].length() > 0) {
				// If a line does not have exactly three fields, this returns null, and initialize
				// turns that into a false return.
				StringTokenizer ST = new StringTokenizer(multextEntries[i],
						"\t", false);
				// verify the format of the entries
				if (ST.countTokens() != 3) {
					loggerMessageAndReturn("The line: " + multextEntries[i]
							+ " is not in MULTEXT format");
					return null;
				}
				String form = ST.nextToken();
				String lemma = ST.nextToken();
				if (lemma.compareTo("=") == 0)
					lemma = form;
				String pattern = StringFunctions.FormingPattern(form, lemma);
				if (pattern != null)
					lemma = pattern;
				String attrList = ST.nextToken();
				// StringTokenizer never returns empty tokens, so attrList has at least one char
				// here.
				if (!validPOS[attrList.charAt(0)]) { // verify the POS is valid
					loggerMessageAndReturn("The input file: "
							+ multextEntries[i]
							+ " is not in MULTEXT format (POS code invalid)");
					return null;
				}
				// Entries are rewritten in place, so the caller's array changes too. Empty lines
				// are left empty.
				multextEntries[i] = form + BOUNDARY_MARKER + lemma
						+ BOUNDARY_MARKER + attrList;
			}
		return multextEntries;
	}
	


	/**
	 * Builds the search key from the chars followed by ':'. For "cats" with start 0 and end 2, the
	 * key is "cat:" (4 chars).
	 */
	private char[] prepareInputForSearch(final char[] word, final int start, final int end) {
		int wordLength = end - start + 1; //to deal with substrings
		char[] temp = new char[wordLength + 1];
		System.arraycopy(word, 0, temp, 0, wordLength);
		temp[wordLength++] = BOUNDARY_MARKER;
		return temp;
	}

	private char[] prepareInputForSearch(final char[] word) {
		return prepareInputForSearch(word, 0, word.length-1);
	}

	public boolean contains(final char[] word) {
		if (applyAutomaton(prepareInputForSearch(word)) != null)
			return true;
		return false;
	}

	/**
	 * Apply the automaton to a specific word, which is expected to end with
	 * ':' because the automaton does not store where the word ends; after
	 * this character there are the two features: the lemma and the analysis
	 * 
	 * @param temp
	 *            the array of chars containing the word that we want to verify
	 */
	private DictionaryLetterFSA.State applyAutomaton(char[] temp) {
		// An exact-case match is tried first and wins. The downcased retry happens only in
		// case-insensitive mode.
		DictionaryLetterFSA.State currentState = DictionaryLetterFSATraversing
				.delta(automaton, temp); //use the input word "as is"
		// if the match is negative, then
		// try if we convert the word to be
		// downcase
		if (currentState == null && !isCaseSensitive()) {
			currentState = DictionaryLetterFSATraversing.deltaDowncased(
					automaton, temp);
		}
		return currentState;
	}

	/*
	 * Return an ArrayList with the features associated to the word (labels of
	 * the paths)
	 */
	private StringArrayList getLabels(char[] word, final int start, final int end) {
		// Null means the word is not in the dictionary, and every caller relies on that.
		DictionaryLetterFSA.State currentState = applyAutomaton(prepareInputForSearch(word, start, end));
		return currentState != null ? DictionaryLetterFSATraversing.getPathLabels(currentState) : null;
	}
	
	private StringArrayList getLabels(char[] word) {
		return this.getLabels(word, 0, word.length-1);
	}

	/**
	 * @return the Multext features associated to the word. Notice that if
	 *         there are more features, the set of features will be
	 *         disjuncted
	 */
	public AbstractDisjunctionOfMorphologyItems search(final char[] word) {
		StringArrayList labels = getLabels(word);
		return labels != null ? getMultextInterpretations(labels, 0, word.length - 1, word) : null;
	}

	/**
	 * @return the distinct lemmas of the word, or null if the word is not
	 *         found. A lemma starting with '+' is a forming pattern and is
	 *         reconstructed from the word.
	 */
	public String[] getLemma(char[] word) {
		StringArrayList labels = getLabels(word);
		if (labels == null)
			return null;
		int size = labels.size();
		/* Re-assemble the different lemmas */
		HashSet<String> mySet = new HashSet<String>();
		for (int i = 0; i < size; i++) {
			String label = labels.get(i);
			int startFeatureList; 
			// A label is the path after "form:", i.e. "lemma:attributes". Every converted entry
			// contains ':', so this scan stops inside the string.
			for (startFeatureList = 0; label.charAt(startFeatureList) != BOUNDARY_MARKER; startFeatureList++) ;
			String lemma = label.substring(0, startFeatureList);
			if (lemma.charAt(0) == '+')
				lemma = StringFunctions.reconstructWord(lemma,
						new String(word));
			if (!mySet.contains(lemma))
				mySet.add(lemma);
		}
		// The order follows HashSet iteration, not dictionary order.
		String[] result = new String[size = mySet.size()];
		size = 0;
		for (String s : mySet)
			result[size++] = s;
		return result;
	}

	/**
	 * @return the distinct part-of-speech codes of the readings of the word
	 *         found in the dictionary, or null if the word is not found. The
	 *         POS is the first char of the encoding of the morphological
	 *         features.
	 */
	public String getPartOfSpeech(char[] word) {
		StringArrayList labels = getLabels(word);
		if (labels == null)
			return null;
		int size = labels.size();
		HashSet<Character> mySet = new HashSet<Character>();
		for (int i = 0; i < size; i++) {
			String label = labels.get(i);
			int startFeatureList; 
			for (startFeatureList = 0; label.charAt(startFeatureList) != BOUNDARY_MARKER; startFeatureList++) ;
			// The POS code is the first char after the lemma's ':'.
			char pos = label.charAt(startFeatureList+1);
			if (!mySet.contains(pos))
				mySet.add(pos);
		}
		char[] res = new char[size = mySet.size()];
		size = 0;
		for (Character c : mySet)
			res[size++] = c;
		// For a word read as both noun and verb, this gives "NV" or "VN", in no fixed order.
		return new String(res);
	}

	static private final class CompilationFeatures {
		static final ConfigurationFeature NAME = ConfigurationFeature
				.createFeature("Name", true, "");
		static final ConfigurationFeature ENTRY_FILE = ConfigurationFeature
				.createFeature("EntryFile", true, "");
		static final ConfigurationFeature CHARACTERSET = ConfigurationFeature
				.createFeature("CharacterSet", false, "UTF-8");
		/**
		 * The default is the English code written as a decimal string.
		 */
		static final ConfigurationFeature LANGUAGE_CODE = ConfigurationFeature
				.createFeature("LanguageCode", false, new Integer(
						Language.ENGLISH.getCode()).toString());

		static final ConfigurationFeature[] FEATURES = { NAME, ENTRY_FILE,
				CHARACTERSET, LANGUAGE_CODE };
	}

	@Override
	protected List<ConfigurationFeature> getCompilationFeatures() {
		return Collections.unmodifiableList(Arrays
				.asList(CompilationFeatures.FEATURES));
	}

	static private final class DeploymentFeatures {
		static final ConfigurationFeature CHARACTER_SET = ConfigurationFeature
				.createFeature("CharacterSet", false, "UTF-8");
		static final ConfigurationFeature CASE_SENSITIVE = ConfigurationFeature
				.createFeature("CaseSensitive", false, "false");
		static final ConfigurationFeature OUTPUT_FOR_UNKNOWN_WORDS = ConfigurationFeature
				.createFeature("OutputForUnknownWords", false, "true");

		static final ConfigurationFeature[] FEATURES = { CHARACTER_SET,
				CASE_SENSITIVE, OUTPUT_FOR_UNKNOWN_WORDS };
	}

	@Override
	protected List<ConfigurationFeature> getDeploymentFeatures() {
		return Collections.unmodifiableList(Arrays
				.asList(DeploymentFeatures.FEATURES));
	}

	protected void applySpecificSettings(Configuration configuration) {
		// Only the exact strings "true" and "false" change anything. Any other value keeps
		// case-insensitive lookup and output for unknown words.
		if (configuration.getFeature(
				DeploymentFeatures.CASE_SENSITIVE.getName()).compareTo("true") == 0) {
			switchOnCaseSensitiveMode();
		}
		if (configuration.getFeature(
				DeploymentFeatures.OUTPUT_FOR_UNKNOWN_WORDS.getName())
				.compareTo("false") == 0)
			doNotReturnOutputForUnknownWords();
	}

	/**
	 * @param labels
	 *            the set of labels associated to that word in the automaton
	 * @param word
	 *            the word
	 * @return a disjunction of features.
	 */
	private AbstractDisjunctionOfMorphologyItems getMultextInterpretations(
			StringArrayList labels, final int start, final int end, char[] word) {
		ArrayList<AbstractMorphologyItem> readings = new ArrayList<AbstractMorphologyItem>();
		int size = labels.size();
		for (int i = 0; i < size; i++) {
			String label = labels.get(i);
			int startAttrValList; 
			for (startAttrValList = 0; label.charAt(startAttrValList) != BOUNDARY_MARKER; startAttrValList++) ;
			String lemma = label.substring(0, startAttrValList);
			// In case-insensitive mode, the pattern is applied to the lowercased word, so "Walked"
			// gives the same lemma as "walked".
			if (lemma.charAt(0) == '+')
				if (isCaseSensitive())
					lemma = StringFunctions.reconstructWord(lemma,
							new String(word));
				else
					lemma = StringFunctions.reconstructWord(lemma,
							new String(word).toLowerCase());
			char pos = label.charAt(startAttrValList + 1);
			// Skips ':' and the POS code. The label "walk:Vmis" gives lemma "walk", pos 'V' and
			// attributes "mis".
			String attrValList = label.substring(startAttrValList + 2, label.length());
			readings.add(new MultextMorphologyItem(start, end, pos, lemma, attrValList));
		}
		return readings.size() > 0 ? new AbstractDisjunctionOfMorphologyItems(
				readings) : null;
	}
	/* Read the automaton and the other parameters from a stream */
	public void readFromStream(DataInputStream input) throws IOException {
		// The field order must match writeToStream: entry count, automaton, language code.
		// specialComponent is not stored, so it is rebuilt here from the language.
		numberOfEntries = input.readInt();
		automaton = DictionaryLetterFSA.getInstance("BASIC");

		automaton.readFromDataInputStream(input);

		language = Language.getLanguage(input.readInt());
		specialComponent = LanguageSpecificTreatment.createInstance(
				language.getName(), this);
	}

	/* Write the automaton and the other parameters to a stream */
	public void writeToStream(DataOutputStream output) throws IOException {
		// The order must match readFromStream.
		output.writeInt(numberOfEntries);
		automaton.writeToDataOutputStream(output);
		output.writeInt(language.getCode());

	}

	public MultextMorphology() {
		language = null;
		name = null;
		numberOfEntries = 0;
		specialComponent = null;
	}

	/*
	 * initialization
	 */
	protected boolean initialize(Configuration configuration) {
		loggerMessage("Read Multext resources from file");
		try {
			loggerMessage("Reading entries from: "
					+ configuration
							.getFeature(CompilationFeatures.ENTRY_FILE
									.getName()));
			String[] entries = Files
					.FileToStringArray(
							configuration
									.getFeature(CompilationFeatures.ENTRY_FILE
											.getName()),
							configuration
									.getFeature(CompilationFeatures.CHARACTERSET
											.getName()));
			loggerMessage("Compressing entries");
			entries = convertMultextResources(entries);
			if (entries == null) {
				return loggerMessageAndReturn("Not valid Multext format");
			}
			// This counts every line of the file, empty ones included.
			numberOfEntries = entries.length;
			loggerMessage("Number of Entries: " + entries.length);
			loggerMessage("Creating an automaton for encoding the data");
			automaton = createAutomaton(entries);
			// This must run before setSpecificComponent, which reads language.
			language = setLanguage(configuration);
			loggerMessage("Reading language specic component resources");
			specialComponent = setSpecificComponent(configuration);
			entries = null;
			return true;
		} catch (Exception e) {
			loggerMessage("className" + e.toString() + e.getMessage());
			return false;
		}

	}

	private LanguageSpecificTreatment setSpecificComponent(
			Configuration configuration) throws MorphologyException {
		return LanguageSpecificTreatment
				.createInstance(language.getName(), this);

	}

	private Language setLanguage(Configuration configuration)
			throws MorphologyException {
		try {
			String languageCode = configuration
					.getFeature(CompilationFeatures.LANGUAGE_CODE.getName());
			return Language.getLanguage(Integer.valueOf(languageCode));
		} catch (Exception e) {
			throw new MorphologyException("Invalid language code: "
					+ CompilationFeatures.LANGUAGE_CODE.getName());
		}
	}

	// create an automaton with the entries from the dictionary
	private DictionaryLetterFSA createAutomaton(String[] entries) {
		DynamicLetterMarkedTravFSAInterface tempAutomaton = FiniteStateAlgorithms
				.MinDetAutomatonFromListOfWordsX(entries, false,
						10, 3, false);
		loggerMessage("Automaton compression");
		DictionaryLetterFSA finalAutomaton = DictionaryLetterFSA
				.getInstance("BASIC");
		finalAutomaton.initializeFrom(tempAutomaton);
		return finalAutomaton;
	}

	private AbstractDisjunctionOfMorphologyItems searchToken(final char[] inputText,
			AbstractTokenItem token) {
		char[] form = token.toCharArray(inputText);
		StringArrayList labels = getLabels(form);
		return labels != null ? getMultextInterpretations(labels, token.getStart(), token.getEnd(), form) : null;
	}

	/**
	 * Requires initialize or readFromStream to have run, so that specialComponent is set. The
	 * result can have fewer entries than tokens, or more when the special component yields several
	 * readings.
	 */
	public ArrayList<AbstractDisjunctionOfMorphologyItems> findMatch(
			ArrayList<AbstractTokenItem> tokens, final char[] text) {
		int numTokens = tokens.size();
		ArrayList<AbstractDisjunctionOfMorphologyItems> result = 
				new ArrayList<AbstractDisjunctionOfMorphologyItems>(numTokens);
		ArrayList<AbstractDisjunctionOfMorphologyItems> readings = new ArrayList<AbstractDisjunctionOfMorphologyItems>();
		for (int currentPos = 0; currentPos < numTokens; currentPos++) {
			readings.clear();
			AbstractDisjunctionOfMorphologyItems singleResult;
			if ((singleResult = searchToken(text, tokens.get(currentPos))) == null) {
				// The special component may consume several tokens and return the last position it
				// used. The loop then resumes after that position, so consumed tokens are not
				// looked up again.
				currentPos = specialComponent.process(readings, tokens,
						currentPos, text);
				if (readings.size() > 0)
					singleResult = readings.get(0);
			}
			// The unknown reading is built from the token at the possibly advanced position.
			if (singleResult == null && this.producesOutputForUnknownWords())
				singleResult = createOutputForUnknown(tokens.get(currentPos).getStart(), tokens.get(currentPos).getEnd());
			// Without a reading, and with unknown-word output switched off, the token is simply
			// left out of the result.
			if (singleResult != null) {
				result.add(singleResult);
				for (int i = 1; i < readings.size(); i++)
					result.add(readings.get(i));
			}
		}
		return result;
	}
	
	private AbstractDisjunctionOfMorphologyItems createOutputForUnknown(int start, int end) {
		AbstractMorphologyItem[] items = new MultextMorphologyItem[1];
		// One reading with the UNKNOWN POS and an empty lemma and empty attributes.
		items[0] = new MultextMorphologyItem(start, end, MultextPartOfSpeech.UNKNOWN.getCode(), "", "");
		return new AbstractDisjunctionOfMorphologyItems(items);
	}

}
