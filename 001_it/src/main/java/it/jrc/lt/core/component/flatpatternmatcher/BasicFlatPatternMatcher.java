/*
 * Compiles a tab-separated list of token patterns, each line giving a pattern, a type and a
 * subtype, into a deterministic automaton, then uses it to find pattern occurrences in token
 * sequences. initialize expands token-class repetition ranges into every concrete alternative,
 * encodes each pattern element, type and subtype as a small integer char, and builds the automaton
 * from the encoded strings. writeToStream and readFromStream persist the string arrays and the
 * compressed automaton, and the lookup maps are rebuilt after reading. findMatch walks the tokens
 * from each start position, following transitions labelled with the codes of each token's surface
 * form and tagger classes, and reports a match wherever the boundary marker can follow. Matching
 * needs the automaton, the element map and the type arrays, which initialize or readFromStream set
 * up first.
 */
package it.jrc.lt.core.component.flatpatternmatcher;

import it.jrc.lt.core.component.Component;
import it.jrc.lt.core.component.ComponentException;
import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.ConfigurationFeature;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA;
import selritor.fs.letterfs.fsa.DictionaryLetterFSA.State;
import selritor.fs.letterfs.fsa.DictionaryLetterFSA.Transition;
import selritor.fs.letterfs.fsa.DictionaryLetterFSATraversing;
import selritor.fs.letterfs.fsa.DynamicLetterMarkedTravFSAInterface;
import selritor.fs.letterfs.fsa.FiniteStateAlgorithms;
import selritor.util.arraylist.IntArrayList;
import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.DataStream;
import selritor.util.functions.Files;
import selritor.util.functions.Maps;

/**
 * 
 * {@code BasicFlatPatternMatcher} is 1 type of implementation of the pattern matcher. 
 * Patterns are read from a text file, converted into a FSA and a compact data structure, and used to annotate documents.
 * 
 */
public final class BasicFlatPatternMatcher extends AbstractFlatPatternMatcher {

  /**
   * Code-to-string tables: the item getters index types and subtypes by the codes assigned in
   * encodePatterns, where code 0 belongs to the empty string, so the real entries number length
   * minus one, as initialize logs.
   */
  String[] types, subtypes, patternElements;
  /**
   * String-to-code maps filled in encodePatterns; writeToStream does not store them, so
   * readFromStream rebuilds them from the arrays through createHashMaps.
   */
  private transient HashMap<String, Integer> typesMapping, subTypesMapping, patternElementsMapping;
  
  /**
   * Sentinel for a whitespace tag that is not a pattern element; it cannot clash with a code,
   * since the assigned codes are never negative.
   */
  private static transient int UNDEFINED_TAG = -1;

  /**
   * Automaton over encoded patterns; each accepted string is the element codes, then the boundary
   * marker, then one type code and one subtype code.
   */
  private DictionaryLetterFSA patternMatcherAutomaton;
 
  /**
   * Char appended after a pattern's element codes; element codes start at 1, so a transition on 0
   * means a whole pattern has been read.
   */
  private final int patternBoundaryMarker = 0;

  // #########################################################################
  // # CONSTANT COMMANDS                                                     #
  // #########################################################################

  private final static char comment = '#';
  /**
   * An element is a token class when it starts with this bracket and contains the closing one;
   * such elements are not downcased and may carry a repetition range.
   */
  private final static char startTokenClass = '[';
  private final static char endTokenClass = ']';
  private final static String patternElementSeparator = " ";
  /**
   * A repetition range is written right after a token class, e.g. [NUM]<1,3>, with min and max
   * separated by rangeSeparator.
   */
  private final static char rangeOpenBracket = '<';
  private final static char rangeCloseBracket = '>';
  private final static String rangeSeparator = ",";
  /**
   * Prefix for the log message written when initialize fails.
   */
  private final static transient String className = "[" + BasicFlatPatternMatcher.class.getSimpleName() + "] ";

  

  // #######################################################################
  // # Instance Description                                                #
  // #######################################################################

  /**
   * Creates a new FlatPatternMatcher object. You need to call
   * {@link #initialize(Configuration)} to set up the patterns to be used. 
   */
  protected BasicFlatPatternMatcher() {
    // Everything starts null, name included, so hasBeenInitialized stays false until initialize or
    // readFromStream fills it.
    types = null;
    subtypes = null;
    patternElements = null;    
    typesMapping = null;
    subTypesMapping = null;
    patternElementsMapping = null;
    patternMatcherAutomaton = null;
    setDefaults();
    name = null;
  }
  
  /**
   * Defaults that stay in force until applySpecificSettings overrides them: longest-match
   * strategy, case-sensitive lookup and character offsets in results.
   */
  private void setDefaults() {
    setMatchStrategy(MatchStrategy.LONGEST_MATCH);
    caseSensitiveModeActive();
    returnCharacterPositions();
  }

  /**
   * Features read once when compiling patterns; an empty WhitespaceCode inserts nothing between
   * repeated token classes during expansion.
   */
  private final static class CompilationFeatures {
    static final ConfigurationFeature NAME = ConfigurationFeature.createFeature("Name",true, "");
    static final ConfigurationFeature PATTERN_FILE = ConfigurationFeature.createFeature("EntryFile",true, "");
    static final ConfigurationFeature WHITESPACE_CODE = ConfigurationFeature.createFeature("WhitespaceCode",false, "");    
    static final ConfigurationFeature DOWNCASE_ENTRIES = ConfigurationFeature.createFeature("DownCaseEntries",false, "false");
    static final ConfigurationFeature CHARACTERSET= ConfigurationFeature.createFeature("CharacterSet",false, "UTF-8");
    
    static final ConfigurationFeature[] FEATURES = {NAME,PATTERN_FILE,WHITESPACE_CODE,DOWNCASE_ENTRIES,CHARACTERSET};
  }

  @Override
  protected List<ConfigurationFeature> getCompilationFeatures() {
    return Collections.unmodifiableList(Arrays.asList(CompilationFeatures.FEATURES));
  }

  
  /**
   * Features applied at deployment through applySpecificSettings; MatchStrategy is compared
   * against the names of the MatchStrategy values.
   */
  private final static class DeploymentFeatures {
    static final ConfigurationFeature CHARACTER_SET = ConfigurationFeature.createFeature("CharacterSet",false, "UTF-8");    
    static final ConfigurationFeature MATCH_STRATEGY = ConfigurationFeature.createFeature("MatchStrategy",false, "longest-match");
    static final ConfigurationFeature CASE_SENSITIVE = ConfigurationFeature.createFeature("CaseSensitive",false, "true");
    static final ConfigurationFeature OUTPUT_TOKEN_POSITIONS = ConfigurationFeature.createFeature("OutputTokenPositions",false, "false");
    
    static final ConfigurationFeature[] FEATURES = {CHARACTER_SET,MATCH_STRATEGY,CASE_SENSITIVE,OUTPUT_TOKEN_POSITIONS};
  }

  @Override
  protected List<ConfigurationFeature> getDeploymentFeatures() {
    return Collections.unmodifiableList(Arrays.asList(DeploymentFeatures.FEATURES));
  }
  
  /** {@inheritDoc} */
  @Override
  protected void applySpecificSettings(Configuration configuration) {
    // Only the exact strings "false" and "true" switch these modes; any other value leaves the
    // current mode unchanged.
    if (configuration.getFeature(DeploymentFeatures.CASE_SENSITIVE.getName()).compareTo("false") == 0) caseInsensitiveModeActive();
    if (configuration.getFeature(DeploymentFeatures.OUTPUT_TOKEN_POSITIONS.getName()).compareTo("true") == 0) returnTokenPositions();
    String strategy = configuration.getFeature(DeploymentFeatures.MATCH_STRATEGY.getName());
    // Every strategy whose name equals the configured string is applied, so an unknown name leaves
    // the current strategy in place.
    for (MatchStrategy s: MatchStrategy.values()) if (s.getName().compareTo(strategy) == 0) setMatchStrategy(s);
  }

  // #######################################################################
  // # Internal classes                                                    #
  // #######################################################################

  private class BasicFlatPatternMatcherItem extends AbstractFlatPatternMatcherItem {

    @SuppressWarnings("unused")
    private BasicFlatPatternMatcherItem() {
    }

    /**
     * Type and subtype are byte codes, resolved to strings through the enclosing matcher's types
     * and subtypes arrays.
     */
    BasicFlatPatternMatcherItem(int start, int end, byte type, byte subtype) {
      super(start, end, type, subtype);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
      boolean result = false;
      if (other instanceof BasicFlatPatternMatcherItem) {
        BasicFlatPatternMatcherItem that = (BasicFlatPatternMatcherItem) other;
        // Two items are equal only when span, type and subtype all agree; the result sets rely on
        // this to drop duplicates reached through different automaton paths.
        result = this.getStart() == that.getStart() && this.getEnd() == that.getEnd() && this.getType() == that.getType() && this.getSubType() == that.getSubType();
      }
      return result;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
      // Uses only fields that equals compares, so equal items share a hash.
      return this.getStart() * this.getType() + this.getSubType();
    }

    /** {@inheritDoc} */
    @Override
    protected String getType(byte type) {
      // A byte code outside the array, negative ones included, yields null instead of throwing.
      if (type >= 0 && type < types.length) return types[type];
      else return null;
    }

    /** {@inheritDoc} */
    @Override
    protected String getSubType(byte subtype) {
      if (subtype >= 0 && subtype < subtypes.length) return subtypes[subtype];
      else return null;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
      StringBuffer result = new StringBuffer();
      result.append("[START: ");
      result.append(getStart());
      result.append(", END: ");
      result.append(getEnd());
      result.append(", TYPE: ");
      result.append(getTypeAsString());
      result.append(", SUBTYPE: ");
      result.append(getSubTypeAsString());
      result.append("]");
      return result.toString();
    }

  }  

  /**
   * The set of alternative matches found at one start position, returned to findMatch callers.
   */
  private final class DisjunctionOfBasicFlatPatternMatcherItems extends AbstractDisjunctionOfFlatPatternMatcherItems {
    
    /**
     * Fixed snapshot of one position's result set; item order follows the HashSet's iteration
     * order.
     */
    private final BasicFlatPatternMatcherItem[] myItems;

    @Override
    public int getNumberOfItems() {
      return myItems.length;
    }

    @Override
    public AbstractFlatPatternMatcherItem getItem(int i) {
      // An out-of-range index returns null instead of throwing.
      return i >= 0 && i < myItems.length ? myItems[i] : null ;
    }
    
    @SuppressWarnings("unused")
    private DisjunctionOfBasicFlatPatternMatcherItems() {
      myItems = null;
    }
       
    /**
     * Copies the set into its own array, so clearing the MatchingData set for the next start
     * position leaves this result intact.
     */
    DisjunctionOfBasicFlatPatternMatcherItems(HashSet<BasicFlatPatternMatcherItem> items) {
      int len = items.size();
      myItems = new BasicFlatPatternMatcherItem[len];
      int i = 0;
      for (BasicFlatPatternMatcherItem item:items) myItems[i++] = item;
    }
    
  }
  
  /**
   * Snapshot of the compilation features; downcaseEntries becomes true only for the exact string
   * "true".
   */
  private class CompilationVariables {
    String characterSet;
    String patternsFile;
    boolean downcaseEntries;
    String name;
    String whitespace_code;
    
    CompilationVariables(Configuration configuration) {
      characterSet = configuration.getFeature(CompilationFeatures.CHARACTERSET.getName());
      patternsFile = configuration.getFeature(CompilationFeatures.PATTERN_FILE.getName());    
      downcaseEntries = configuration.getFeature(CompilationFeatures.DOWNCASE_ENTRIES.getName()).compareTo("true") == 0;
      name = configuration.getFeature(CompilationFeatures.NAME.getName());
      whitespace_code = configuration.getFeature(CompilationFeatures.WHITESPACE_CODE.getName());
    }
  }

  /**
   * Builds a minimal deterministic automaton from the encoded strings, then copies it into a
   * compact BASIC DictionaryLetterFSA that is used for matching and serialization.
   */
  private DictionaryLetterFSA constructAutomaton(StringArrayList entries) {
    loggerMessage("Flat Pattern Matcher automaton construction"); 
    DynamicLetterMarkedTravFSAInterface tempAutomaton = FiniteStateAlgorithms.MinDetAutomatonFromListOfWordsX(entries.toArray(), false, 10, 3, false);
    loggerMessage("Flat Pattern Matcher automaton compression");
    DictionaryLetterFSA compressedAutomaton = DictionaryLetterFSA.getInstance("BASIC"); 
    compressedAutomaton.initializeFrom(tempAutomaton);
    return compressedAutomaton;
  }

  private StringArrayList encodePatterns(StringArrayList entries, boolean downcaseEntries) throws ComponentException {
    int len = entries.size();
    StringArrayList encodedPatterns = new StringArrayList(len);
    // The maps are created afresh here, so codes from an earlier initialize are discarded.
    typesMapping = new HashMap<String, Integer>();
    subTypesMapping = new HashMap<String, Integer>();
    patternElementsMapping = new HashMap<String, Integer>();
    typesMapping.put("",0);
    subTypesMapping.put("",0);
    patternElementsMapping.put("",0);
    int typeCounter = 1;
    int subtypeCounter = 1;
    int patternElementCounter = 1;
    StringBuffer currentEncodedPattern = new StringBuffer();
    for (int i = 0;i < len;++ i) {
      String next = entries.get(i);
      // Entries need at least three tab-separated fields; any field after the subtype is ignored.
      StringTokenizer st = new StringTokenizer(next,"\t");
      if (st.countTokens() < 3) loggerMessageAndExit("Syntax error at line with the entry: " + next);
      String pattern = st.nextToken();
      String type = st.nextToken();
      String subtype = st.nextToken();
      if (!typesMapping.containsKey(type)) {
        typesMapping.put(type,typeCounter++);
      }
      if (!subTypesMapping.containsKey(subtype)) {
        subTypesMapping.put(subtype,subtypeCounter++);
      }
      StringTokenizer myPattern = new StringTokenizer(pattern,patternElementSeparator);
      currentEncodedPattern.setLength(0);
      while (myPattern.hasMoreElements()) {
        String nextElement = myPattern.nextToken();
        // With downcasing on, only literal elements are lowercased; an element beginning with '['
        // or containing ']' keeps its case so it still matches tagger class names.
        if (downcaseEntries && nextElement.charAt(0) != startTokenClass && nextElement.indexOf(endTokenClass) == -1) nextElement = nextElement.toLowerCase(); 
        if (!patternElementsMapping.containsKey(nextElement)) {
          patternElementsMapping.put(nextElement,patternElementCounter++);          
        }
        // Each code is stored as a single char, so the automaton's alphabet is the set of codes.
        currentEncodedPattern.append((char)(int)patternElementsMapping.get(nextElement));
      }
      currentEncodedPattern.append((char)patternBoundaryMarker);
      currentEncodedPattern.append((char)(int)typesMapping.get(type));
      currentEncodedPattern.append((char)(int)subTypesMapping.get(subtype));
      encodedPatterns.add(currentEncodedPattern.toString());
    }    
    return encodedPatterns;
  }

  /**
   * Runs expandPattern on each entry's pattern and reattaches the type and subtype to every
   * alternative, so one input line can yield many entries for encodePatterns.
   */
  private StringArrayList expandEntries(String[] entries, String whitespace_code) throws ComponentException {
    int len = entries.length;
    StringArrayList expandedPatterns = new StringArrayList(len);
    for (int i = 0;i < len;++ i) {
      String next = entries[i];
      StringTokenizer st = new StringTokenizer(next,"\t");
      if (st.countTokens() < 3) loggerMessageAndExit("Syntax error at line with the entry: " + next);
      String pattern = st.nextToken();
      String type = st.nextToken();
      String subtype = st.nextToken();
      StringArrayList myExpandedPatterns = expandPattern(pattern, whitespace_code);
      // expandPattern returns null for a malformed token class or range.
      if (myExpandedPatterns == null) loggerMessageAndExit("Syntax error at line with the entry (while expanding pattern): " + next);
      int numMyExpandedPatterns = myExpandedPatterns.size();
      for (int k = 0; k < numMyExpandedPatterns; k++) {       
        expandedPatterns.add(myExpandedPatterns.get(k) + "\t" + type + "\t" + subtype);
      }
    }    
    return expandedPatterns;
  }

  /**
   * Recursively splits the pattern at its first space, expands that element, and returns the cross
   * product with the expansions of the rest, keeping element order.
   */
  private StringArrayList expandPattern(String restPattern, String whitespace_code) {
    StringArrayList result = new StringArrayList();
    int endPos = restPattern.indexOf(' ');
    StringArrayList currentResult = new StringArrayList();
    String patternElement = (endPos == -1) ?  restPattern : restPattern.substring(0, endPos); 
    int startTokenClassIndex = patternElement.indexOf(startTokenClass);
    int endTokenClassIndex = patternElement.indexOf(endTokenClass);
    // Only an element that starts with '[' and contains ']' is treated as a token class; anything
    // else is taken literally.
    if (startTokenClassIndex == 0 && endTokenClassIndex != -1) { // TokenClass
      // tokenClass (repeated n times) ::= '[' tokenClassName ']' '<' minNumberOfRepetition ',' maxNumberOfRepetition '>'
      int startBracket = patternElement.indexOf(rangeOpenBracket, endTokenClassIndex);
      int endBracket = patternElement.indexOf(rangeCloseBracket, endTokenClassIndex);
      // A range is accepted only when '<' directly follows ']', '>' is the last char and at least
      // three chars lie between them, as in "1,3".
      if (startBracket == (endTokenClassIndex + 1) && endBracket == (patternElement.length() - 1) && (startBracket + 3) < endBracket) {
        // Delimiters come back as tokens, so a well-formed range yields exactly min, comma, max;
        // "1,,3" or "1,2,3" gives a different count and is rejected.
        StringTokenizer st = new StringTokenizer(patternElement.substring(startBracket + 1,endBracket),rangeSeparator,true);
        if (st.countTokens() != 3) return null;      
        String minS = st.nextToken();
        String comma = st.nextToken();
        String maxS = st.nextToken();
        if (comma.length() != 1) return null; 
        if (comma.compareTo(rangeSeparator) != 0) return null;
        int min,max;
        try {
          min = Integer.parseInt(minS);
          max = Integer.parseInt(maxS);
        } catch (Exception e) {
          return null;
        }
        if (min > max) return null;
        // Builds min copies first, then one more alternative per extra repetition up to max,
        // putting the whitespace code between copies when one is set. Example: [NUM]<1,3> with
        // whitespace code WS gives "[NUM]", "[NUM] WS [NUM]" and "[NUM] WS [NUM] WS [NUM]".
        StringBuffer newElem = new StringBuffer();
        // The range is dropped from the repeated text, leaving only the bracketed class.
        String toRepeat = patternElement.substring(startTokenClassIndex, endTokenClassIndex + 1);
        for (int i=0; i<min; i++) {
          newElem.append(toRepeat);
          if (i+1 < min) {
            newElem.append(" ");
            if (whitespace_code.length()>0) {
              newElem.append(whitespace_code);
              newElem.append(" ");
            }
          }
        }
        currentResult.add(newElem.toString());
        for (int k = min; k < max; k++) {
          newElem.append(" ");
          if (whitespace_code.length()>0) { 
            newElem.append(whitespace_code);
            newElem.append(" ");
          }
          newElem.append(toRepeat);
          currentResult.add(newElem.toString());
        }
      } else {
        // a token class without a repetition range must end with the closing bracket
        if (endTokenClassIndex != (patternElement.length() - 1)) return null;
        currentResult.add(patternElement);
      }
    } else { 
      currentResult.add(patternElement);
    }
    // For the last element, its own alternatives are the whole result.
    if (endPos == -1) return currentResult;
    StringArrayList resultForRestPattern = expandPattern(restPattern.substring(endPos + 1), whitespace_code); 
    if (resultForRestPattern == null) return null;
    int numElements = currentResult.size();
    // Cross product: 3 alternatives here and 2 for the rest give 6 patterns, while an error
    // anywhere in the rest makes the whole pattern null.
    for (int i=0;i<numElements;i++) {
      int numOtherElements = resultForRestPattern.size();
      String currentEl = currentResult.get(i); 
      for (int k = 0; k < numOtherElements; k++) {
        result.add(currentEl + " " + resultForRestPattern.get(k));
      }
    }    
    return result;
  }

  /**
   * Derives the code-to-string arrays from the maps that encodePatterns filled, so it must run
   * after encoding.
   */
  private void createinitialiseDataStructures() {
    types = Maps.convertHashMapToStringArray(typesMapping);
    subtypes = Maps.convertHashMapToStringArray(subTypesMapping);
    patternElements = Maps.convertHashMapToStringArray(patternElementsMapping);
  }  

  /**
   * Inverse of createinitialiseDataStructures, used after reading from a stream.
   */
  private void createHashMaps() {
    typesMapping = Maps.convertStringArrayToHashMap(this.types);
    subTypesMapping = Maps.convertStringArrayToHashMap(this.subtypes);
    patternElementsMapping = Maps.convertStringArrayToHashMap(this.patternElements);
  }
  
  /** {@inheritDoc} */
  @Override
  protected boolean initialize(final Configuration configuration) {
    CompilationVariables comp;    
    loggerMessage("Read flat pattern matcher resources from file"); 
    String[] entries;
    StringArrayList expandedEntries,encodedPatterns;
    comp = new CompilationVariables(configuration);
    setName(comp.name);
    try {       
      loggerMessage("Reading patterns from: " + comp.patternsFile);
      // '#' is passed as the comment marker for the pattern file.
      entries = Files.FileToStringArray(comp.patternsFile, comment, comp.characterSet);
      loggerMessage("Number of patterns: " + entries.length);
      loggerMessage("Expanding the patterns");
      // Expansion must come before encoding, because codes are given to concrete elements, and the
      // arrays are derived from the maps only after encoding.
      expandedEntries = expandEntries(entries, comp.whitespace_code);
      loggerMessage("Number of patterns after expansion: " + expandedEntries.size());
      loggerMessage("Encoding the patterns");
      encodedPatterns = encodePatterns(expandedEntries,comp.downcaseEntries);
      loggerMessage("Convert the patterns into an automaton");
      patternMatcherAutomaton = constructAutomaton(encodedPatterns);
      loggerMessage("Create internal data structures");
      createinitialiseDataStructures();
      loggerMessage("Flat Pattern Information");
      loggerMessage("Name: "+ getName());
      loggerMessage("Number of Patterns (after expansion): " + encodedPatterns.size());
      loggerMessage("Number of Types: " + (types.length-1));
      loggerMessage("Number of SubTypes: " + (subtypes.length-1));
      loggerMessage("Number of Different Pattern Elements: " + (patternElements.length-1));
      entries = null;
    } catch (Exception e) {
      loggerMessage(className + e.toString() + e.getMessage());
      return false;
    }
    comp = null; 
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasBeenInitialized() {
    // Every lookup table, both directions, the automaton and the name must be non-null.
    if (types == null) return false;
    if (subtypes == null) return false;
    if (patternElements == null) return false;
    if (typesMapping == null) return false;
    if (subTypesMapping == null) return false;
    if (patternElementsMapping == null) return false;
    if (patternMatcherAutomaton == null) return false;
    if (name == null) return false;
    return true;
  }
  
  // #######################################################################
  // # read/write                                                          #
  // #######################################################################

  /** {@inheritDoc} */
  @Override
  public void writeToStream(DataOutputStream d) throws IOException {
    // The write order must match readFromStream exactly: three string arrays, the automaton, then
    // the name.
    DataStream.writeStringArray(d, types);
    DataStream.writeStringArray(d, subtypes);
    DataStream.writeStringArray(d, patternElements);
    patternMatcherAutomaton.writeToDataOutputStream(d);
    DataStream.writeString(d, getName());
  }

  /** {@inheritDoc} */
  @Override
  public void readFromStream(DataInputStream d) throws IOException {
    types = DataStream.readStringArray(d);
    subtypes = DataStream.readStringArray(d);
    patternElements = DataStream.readStringArray(d);
    // The maps are rebuilt from the arrays because the stream does not hold them.
    createHashMaps();
    patternMatcherAutomaton  = DictionaryLetterFSA.getInstance("BASIC");
    patternMatcherAutomaton.readFromDataInputStream(d);
    setName(DataStream.readString(d));
  }

  // #######################################################################
  // # Usage Methods                                                       #
  // #######################################################################

  // working state reused across the matching calls of one findMatch run
  private class MatchingData {
    /**
     * Items found so far at the current start position; in longest mode only those ending at
     * lastToken are kept.
     */
    HashSet<BasicFlatPatternMatcherItem> flatPatternMatcherTemporaryResults;
    /**
     * Codes of the current token: its whitespace code, or else its surface-form code plus the
     * codes of its tagger classes.
     */
    IntArrayList codesToProcess;
    /**
     * Current frontier of automaton states, and the states the current token leads to from it.
     */
    HashSet<State> toBeInspectedStates,candidateStates;
    /**
     * Index of the last token of the longest match so far; it starts at the start position.
     */
    int lastToken;
    int whitespaceCode;

    public MatchingData(TokenTagger tagger, BasicFlatPatternMatcher matcher) {
      flatPatternMatcherTemporaryResults = new HashSet<BasicFlatPatternMatcherItem>(100);
      codesToProcess = new IntArrayList(10);
      toBeInspectedStates = new HashSet<State>(100);
      candidateStates = new HashSet<State>(100);
      lastToken = 0;
      // The tagger's whitespace tag gets a code only if some pattern element uses it; otherwise
      // UNDEFINED_TAG sends whitespace tokens through normal lookup.
      Integer codeWhitespace = matcher.patternElementsMapping.get(tagger.tagForWhiteSpaceToken());
      whitespaceCode = (codeWhitespace != null)? codeWhitespace : UNDEFINED_TAG;
    }

    /**
     * Resets everything for a new start position; the sets are reused rather than reallocated.
     */
    public void clear(int startToken) {
      flatPatternMatcherTemporaryResults.clear();
      codesToProcess.clear();
      toBeInspectedStates.clear();
      candidateStates.clear();
      lastToken = startToken;
    }

    /**
     * Swaps the frontier and the next-state set, then empties the new next set, so the states this
     * token reached become the ones inspected for the next token.
     */
    void updateStateSets() {
      HashSet<State> tempStates = toBeInspectedStates;
      toBeInspectedStates = candidateStates;
      candidateStates = tempStates;
      candidateStates.clear();
    }        
  }  

  @Override
  public ArrayList<AbstractDisjunctionOfFlatPatternMatcherItems> findMatch(ArrayList<AbstractTokenItem> tokens,char[] inputText,TokenTagger tagger) {   
    ArrayList<AbstractDisjunctionOfFlatPatternMatcherItems> result = new ArrayList<AbstractDisjunctionOfFlatPatternMatcherItems>(tokens.size() / 20);
    int numTokens = tokens.size();
    int startPos = 0;
    // Both longest strategies keep only the longest matches per start, while other strategies keep
    // every match from each start. Only LONGEST_MATCH then skips past the matched tokens; the rest
    // move on by one token, so their results may overlap.
    boolean longestMatch = this.getMatchStrategy().equals(MatchStrategy.LONGEST_MATCH);
    boolean allLongestMatch = this.getMatchStrategy().equals(MatchStrategy.ALL_LONGEST_MATCHES);
    MatchingData mData = new MatchingData(tagger, this);
    while (startPos < numTokens) {
      AbstractDisjunctionOfFlatPatternMatcherItems singleResult = findMatchesAtGivenPosition(inputText,tokens,longestMatch || allLongestMatch,startPos,tagger,mData);
      if (singleResult != null) {   
        result.add(singleResult);
        // Example: with LONGEST_MATCH, a match over tokens 4 to 7 makes the next start 8.
        startPos = (longestMatch)? mData.lastToken + 1 : startPos + 1;
      } else {
        ++startPos;
      }
    }
    return result;
  }

  private AbstractDisjunctionOfFlatPatternMatcherItems findMatchesAtGivenPosition(char[] inputText, ArrayList<AbstractTokenItem> tokens, boolean longestMatch, int startPos, TokenTagger tagger, MatchingData mData) {
    // Empty text yields no match at any position.
    if (inputText.length == 0) return null;

    AbstractTokenItem tok;
    int currentToken = startPos, maxToken = tokens.size();
    mData.clear(startPos);
    Integer code;
    // Each start position begins from the automaton's initial state alone.
    mData.toBeInspectedStates.add(patternMatcherAutomaton.getInitialState());
    // Stops once no state survives, so the scan from one start is bounded by the longest pattern
    // prefix that still fits.
    while (currentToken < maxToken  && mData.toBeInspectedStates.size() > 0) {
      tok = tokens.get(currentToken);
      mData.codesToProcess.clear();
      String nextSurfaceForm;
      // A whitespace token adds only the whitespace code when patterns use it; otherwise it is
      // looked up like any other token.
      if (tok.isWhiteSpace() && mData.whitespaceCode != UNDEFINED_TAG) {
        mData.codesToProcess.add(mData.whitespaceCode);
      } else {
        // The token end is inclusive, hence the +1 in the length.
        nextSurfaceForm = String.copyValueOf(inputText,tok.getStart(),(tok.getEnd()-tok.getStart())+1);
        StringArrayList semClassOfNextToken = tagger.tagToken(nextSurfaceForm);
        // In case-insensitive mode the surface form is lowercased before lookup, so it only meets
        // literal elements stored in lowercase, as DownCaseEntries produces.
        if ((code = patternElementsMapping.get(isCaseSensitive() ? nextSurfaceForm : nextSurfaceForm.toLowerCase())) != null) {
          mData.codesToProcess.add(code);
        }
        // Each tagger class that is also a pattern element adds its code, so one token may advance
        // along several paths.
        for (int i = 0,len = semClassOfNextToken.size();i < len;++ i)
          if ((code = patternElementsMapping.get(semClassOfNextToken.get(i))) != null) {
            mData.codesToProcess.add(code);
          }
      }

      int numCodes = mData.codesToProcess.size();
      for (State state : mData.toBeInspectedStates) {
        for (int i = 0;i < numCodes;++ i) {
          Transition tempTransition;
          // Codes are chars in the automaton, so the int is cast back to char for the transition
          // lookup.
          if ((tempTransition = state.getTransitionLabelledWith((char)mData.codesToProcess.get(i))) != null) { 
            mData.candidateStates.add(tempTransition.getTargetState());
            // A boundary transition after the target means a whole pattern ends at this token.
            if ((tempTransition = tempTransition.getTargetState().getTransitionLabelledWith((char)this.patternBoundaryMarker)) != null) {
              if (longestMatch) {
                // In longest mode a match ending later discards the shorter ones, while matches
                // ending at the same token accumulate.
                if (mData.lastToken < currentToken) {
                  mData.lastToken = currentToken;
                  mData.flatPatternMatcherTemporaryResults.clear();
                }
              }
              // The paths after the boundary spell the type and subtype codes of every pattern
              // with this element sequence.
              StringArrayList labels = DictionaryLetterFSATraversing.getPathLabels(tempTransition.getTargetState());
              if (labels != null) {                         
                // Spans are token indices in token-position mode, otherwise char offsets from the
                // first token's start to the last token's inclusive end.
                int start = (this.producesTokenPositions()) ? startPos : tokens.get(startPos).getStart();
                int end = (this.producesTokenPositions()) ? currentToken : tokens.get(currentToken).getEnd();
                addFlatPatternMatcherResults(start, end, labels, mData.flatPatternMatcherTemporaryResults);
              }
            }
          }
        }
      }
      ++currentToken;
      mData.updateStateSets();   
    }
    // null signals that nothing matched at this start.
    return (mData.flatPatternMatcherTemporaryResults.size() == 0) ? null : new DisjunctionOfBasicFlatPatternMatcherItems(mData.flatPatternMatcherTemporaryResults);
  }

  /**
   * Each label's first char is read as the type code and its second as the subtype code, both
   * narrowed to byte for the item.
   */
  private void addFlatPatternMatcherResults(int start,int end,StringArrayList labels,HashSet<BasicFlatPatternMatcherItem> flatPatternMatcherTemporaryResults) {
    for (int i = 0,len = labels.size();i < len;++ i) {
      String label = labels.get(i);
      flatPatternMatcherTemporaryResults.add(new BasicFlatPatternMatcherItem(start,end,(byte)label.charAt(0),(byte)label.charAt(1)));
    }
  }

}
