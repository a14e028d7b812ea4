/*
 * Splits a char array into tokens and gives each one a one-byte type read off a compiled letter
 * automaton. Text is first cut at whitespace, and each chunk is run through the automaton whole.
 * If that yields no type, one separator is trimmed from either border and the rest is tried again.
 * If that fails too, the chunk is broken at every token separator and each piece is classified on
 * its own. The whitespace and separator tables, the automaton and the type names are built by
 * initialize from configuration files or restored by readFromStream, and all must be present
 * before tokenize runs, as hasBeenInitialized checks.
 */
package it.jrc.lt.core.component.tokenizer;

import it.jrc.lt.core.component.Component;
import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.ConfigurationFeature;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import selritor.fs.letterfs.fsa.DictionaryLetterFSA;
import selritor.fs.letterfs.fsa.DictionaryLetterFSATraversing;
import selritor.fs.letterfs.fsa.DynamicLetterFSAInterface;
import selritor.fs.letterfs.fsa.DynamicLetterMarkedTravFSA_Impl;
import selritor.util.functions.DataStream;
import selritor.util.functions.Files;

final class ClassifyingTokenizer extends AbstractTokenizer {

  /**
   * Indexed directly by char value and sized MAX_CHAR, so every char is a valid index.
   */
  private boolean[] isWhiteSpace;

  /**
   * Same layout as isWhiteSpace; marks chars that are split off as single-char tokens when a chunk
   * cannot be classified whole.
   */
  private boolean[] isTokenSeparator = null;

  /**
   * After reading a char sequence, a transition labelled finalEmission leads to a helper state
   * whose first transition label is the type id (see createAutomaton and classifyToken).
   */
  private DictionaryLetterFSA classifier;

  /**
   * Type names indexed by the unsigned type byte; initialize builds it with 256 slots, so every
   * byte value has an entry.
   */
  String[] tokenNames;

  /**
   * Not written by writeToStream, so after readFromStream it keeps the constructor's default of
   * true.
   */
  private transient boolean borderSeparatorTrimming;

  private static final transient String defaultWhitespaces = "\t\f\n\r ";

  private static final transient String defaultTokenSeparators = "\u2018\"\\',`.:;{}[]()~*!$<+@#>?/%^&-|\u201d\u201c\u2019\u2014\u2018\u00a3\u00a5\u00a2\u20ac\u00a9\u00b4\u02b9\u02bb\u02bc\u02bd\u02ca\u02cb\u02ba\u02dc\u02dd\u00ab\u00bb\u00a1\u00bf-\u2010\u2011\u2012\u2013\u2014\u2015";

  /**
   * (char) -1 is 0xFFFF, the marker label placed between an accepted sequence and its type-id
   * transition; a text char with this value would be read as that marker.
   */
  private static final transient char finalEmission = (char) -1;

  private static final transient String
  className = "[" + ClassifyingTokenizer.class.getSimpleName() + "] ";

  /**
   * Number of distinct char values, 2^16.
   */
  private static final transient int MAX_CHAR = 65536;

  /**
   * Type id 0 means no classification: classifyToken returns it on any miss, and whitespace tokens
   * carry it.
   */
  public static transient byte OTHER = 0;

  @Override
  public void writeToStream(DataOutputStream d) throws IOException {
    // The write order here must match the read order in readFromStream; neither the trimming
    // switch nor the whitespace-token setting is written.
    classifier.writeToDataOutputStream(d);
    DataStream.writeStringArray(d, tokenNames);
    DataStream.writeBooleanArray(d, isTokenSeparator);
    DataStream.writeBooleanArray(d, isWhiteSpace);
    DataStream.writeString(d, getName());
  }

  @Override
  public void readFromStream(DataInputStream d) throws IOException {
    // A fresh compressed automaton is created before reading, so any earlier classifier is
    // replaced.
    classifier = DictionaryLetterFSA.getInstance("TRANS_MATRIX_COMPRESSED");
    classifier.readFromDataInputStream(d);
    tokenNames = DataStream.readStringArray(d);
    isTokenSeparator = DataStream.readBooleanArray(d);
    isWhiteSpace = DataStream.readBooleanArray(d);
    setName(DataStream.readString(d));
  }

  @Override
  public boolean hasBeenInitialized() {
    // True only when all four tables and a name are set, whether by initialize or by
    // readFromStream.
    if (isTokenSeparator == null)
      return false;
    if (isWhiteSpace == null)
      return false;
    if (classifier == null)
      return false;
    if (tokenNames == null)
      return false;
    if (getName() == null)
      return false;
    return true;
  }

  protected ClassifyingTokenizer() {
    // With the tables null, hasBeenInitialized stays false until initialize or readFromStream
    // fills them.
    isWhiteSpace = null;
    classifier = null;
    tokenNames = null;
    // default settings
    borderSeparatorTrimming = true;
  }

  @Override
  public Map<Byte, String> getTypeNames() {
    // Returns null before initialization. Ids 128 to 255 become negative Byte keys: for example,
    // index 200 is stored under (byte) -56, the same byte the tokenizer emits for that id.
    if (!hasBeenInitialized())
      return null;

    Map<Byte, String> typeNames = new HashMap<Byte, String>();
    int len = tokenNames.length;
    for (int i = 0; i < len; i++) {
      typeNames.put((byte) i, tokenNames[i]);
    }
    return Collections.unmodifiableMap(typeNames);
  }

  // /////CONFIGURATION
  private static final class CompilationFeatures {
    /**
     * An empty Whitespaces or TokenSeparators value makes setWhitespaces or setTokenSeparators
     * fall back to the built-in defaults.
     */
    final static ConfigurationFeature WHITESPACES = ConfigurationFeature
            .createFeature("Whitespaces", false, "");

    final static ConfigurationFeature TOKEN_SEPARATORS = ConfigurationFeature
            .createFeature("TokenSeparators", false, "");

    final static ConfigurationFeature TOKEN_NAMES = ConfigurationFeature
            .createFeature("TokenNames", true, "");

    final static ConfigurationFeature AUTOMATON_FILE = ConfigurationFeature
            .createFeature("AutomatonFile", true, "");

    /**
     * Encoding used to read both the automaton file and the token names file.
     */
    final static ConfigurationFeature CHARACTERSET = ConfigurationFeature
            .createFeature("CharacterSet", false, "UTF-8");

    final static ConfigurationFeature NAME = ConfigurationFeature
            .createFeature("Name", true, "");

    final static ConfigurationFeature FEATURES[] = { WHITESPACES,
        TOKEN_SEPARATORS, TOKEN_NAMES, AUTOMATON_FILE, CHARACTERSET, NAME };
  }

  @Override
  protected List<ConfigurationFeature> getCompilationFeatures() {
    return Collections.unmodifiableList(Arrays
            .asList(CompilationFeatures.FEATURES));
  }

  private static final class DeploymentFeatures {

    /**
     * Runtime switches applied by applySpecificSettings; they leave the built tables untouched.
     */
    final static ConfigurationFeature CHARACTER_SET = ConfigurationFeature
            .createFeature("CharacterSet", false, "UTF-8");

    final static ConfigurationFeature WHITESPACE_TOKENS = ConfigurationFeature
            .createFeature("WhitespaceTokens", false, "false");

    final static ConfigurationFeature BORDER_SEPARATOR_TRIMMING = ConfigurationFeature
            .createFeature("UseBorderSeparatorTrimming", false, "true");

    final static ConfigurationFeature FEATURES[] = { CHARACTER_SET,
        WHITESPACE_TOKENS, BORDER_SEPARATOR_TRIMMING };
  }

  @Override
  protected List<ConfigurationFeature> getDeploymentFeatures() {
    return Collections
            .unmodifiableList(Arrays.asList(DeploymentFeatures.FEATURES));
  }

  @Override
  protected void applySpecificSettings(Configuration configuration) {
    // Only the exact string "true" turns whitespace tokens on, and only "false" turns trimming
    // off; any other value leaves the current setting.
    if (configuration.getFeature(DeploymentFeatures.WHITESPACE_TOKENS.getName())
            .compareTo("true") == 0)
      produceWhitespaceTokens();

    if (configuration.getFeature(
            DeploymentFeatures.BORDER_SEPARATOR_TRIMMING.getName()).compareTo(
            "false") == 0)
      switchOffBorderSeparatorTrimming();
  }

  // ///INIT
  private void setWhitespaces(Configuration configuration) {

    String whitespaces = configuration.getFeature(
            CompilationFeatures.WHITESPACES.getName(), "");

    // An absent or empty value falls back to defaultWhitespaces and logs a message.
    if (whitespaces.length() == 0) {
      whitespaces = defaultWhitespaces;
      Component.loggerMessage(className + "Missing or invalid value of the "
              + "feature: " + CompilationFeatures.WHITESPACES.getName()
              + ". Default settings will be used.");
    }

    // Rebuilt on every call, so chars from an earlier configuration do not linger; duplicate chars
    // in the string are harmless.
    isWhiteSpace = new boolean[MAX_CHAR];
    Arrays.fill(isWhiteSpace, false);

    int len = whitespaces.length();
    for (int i = 0; i < len; i++)
      isWhiteSpace[whitespaces.charAt(i)] = true;
  }

  private void setTokenSeparators(Configuration configuration) {

    String tokenSeparators = configuration.getFeature(
            CompilationFeatures.TOKEN_SEPARATORS.getName(), "");

    if (tokenSeparators.length() == 0) {
      tokenSeparators = defaultTokenSeparators;
      Component.loggerMessage(className + "Missing or invalid value of the "
              + "feature: " + CompilationFeatures.TOKEN_SEPARATORS.getName()
              + ". Default settings will be used.");
    }

    // A char may sit in both tables, but tokenize tests whitespace first and only hands
    // non-whitespace chars to the separator checks, so such a char always acts as whitespace.
    isTokenSeparator = new boolean[MAX_CHAR];
    Arrays.fill(isTokenSeparator, false);

    int len = tokenSeparators.length();
    for (int i = 0; i < len; i++)
      isTokenSeparator[tokenSeparators.charAt(i)] = true;
  }

  private void createAutomaton(Configuration configuration)
          throws TokenizerException {

    // The file holds the state count n on its first line, then n lines of "state flag", then
    // transition lines of "source target sign".
    String encoding = configuration
            .getFeature(CompilationFeatures.CHARACTERSET.getName());

    String fileName = configuration
            .getFeature(CompilationFeatures.AUTOMATON_FILE.getName());

    String[] lines;
    try {
      lines = Files.FileToStringArray(fileName, encoding);
    } catch (Exception e) {
      throw new TokenizerException(className + "Problems encountered while"
              + " reading classifying automaton file: " + fileName);
    }

    // Fewer than three lines cannot hold a count, a state line and a transition.
    if (lines.length < 3)
      throw new TokenizerException(className + "Invalid format of "
              + "the file with the classifying automaton." + fileName);

    // A non-numeric count throws NumberFormatException, which initialize catches and logs like the
    // other errors.
    int numStates = Integer.valueOf(lines[0]);

    DynamicLetterFSAInterface tempAutomaton = new DynamicLetterMarkedTravFSA_Impl(
            numStates, numStates * 10);

    // Requires at least n + 2 lines: the count, n state lines and one or more transition lines.
    if (lines.length - 2 < numStates)
      throw new TokenizerException(className + "Invalid format of "
              + "the file with the classifying automaton." + fileName);

    // Adds n - 1 further states so the state numbers used in the file can be addressed.
    for (int i = 1; i < numStates; i++)
      tempAutomaton.addState();

    int current = 1;
    for (int i = 0; i < numStates; i++) {

      // The first number names the state itself rather than the loop index, so state lines may
      // come in any order.
      StringTokenizer sT = new StringTokenizer(lines[current++], " ");
      if (sT.countTokens() != 2)
        throw new TokenizerException(className + "Invalid format of "
                + "the file with the classifying automaton." + fileName);

      int nextState = Integer.valueOf(sT.nextToken());
      // Only a flag of exactly 1 marks a state final; any other number leaves it non-final.
      boolean isFinal = (Integer.valueOf(sT.nextToken()).intValue() == 1);

      if (isFinal)
        tempAutomaton.setFinalState(nextState);
    }

    HashMap<Integer, Integer> specialTransitions = new HashMap<Integer, Integer>();

    while (current < lines.length) {
      StringTokenizer sT = new StringTokenizer(lines[current++], " ");
      if (sT.countTokens() != 3)
        throw new TokenizerException(className + "Invalid format of "
                + "the file with the classifying automaton." + fileName);

      int sourceState = Integer.valueOf(sT.nextToken());
      int targetState = Integer.valueOf(sT.nextToken());
      String sign = sT.nextToken();

      // A sign starting with a backslash is a text char given in hex after two leading chars: for
      // example, \x41 becomes "41", which is 65, the char 'A'.
      if (sign.charAt(0) == '\\') {
        sign = sign.substring(2);
        char symbol = (char) Long.valueOf(sign, 16).longValue();
        tempAutomaton.addTransition(sourceState, targetState, symbol);
      } else {
        // Any other sign is a decimal type id after one leading char: for example, #7 gives id 7.
        Integer which = Integer.valueOf(sign.substring(1));
        Integer pointer = specialTransitions.get(which);
        int newState = 0;

        // One helper state per type id is shared by every transition for that id, so all of the
        // helper's outgoing transitions carry the label (char) id, and classifyToken can read the
        // id from its first transition.
        if (pointer == null) {

          newState = tempAutomaton.addState();
          specialTransitions.put(which, new Integer(newState));
        } else {
          newState = pointer.intValue();
        }

        // The source reaches the helper on finalEmission and the helper reaches the target on the
        // id; classifyToken follows the first step and only reads the label of the second.
        tempAutomaton.addTransition(sourceState, newState, finalEmission);
        tempAutomaton.addTransition(newState, targetState, (char) which
                .intValue());
      }
    }

    // The dynamic automaton serves only for building; the compressed copy is what gets stored and
    // traversed.
    classifier = DictionaryLetterFSA.getInstance("TRANS_MATRIX_COMPRESSED");
    classifier.initializeFrom(tempAutomaton);
  }

  private void setTokenTypeNames(Configuration configuration)
          throws TokenizerException {

    String encoding = configuration
            .getFeature(CompilationFeatures.CHARACTERSET.getName());

    String fileName = configuration
            .getFeature(CompilationFeatures.TOKEN_NAMES.getName());

    String[] data = null;
    try {
      data = Files.FileToStringArray(fileName, encoding);
    } catch (Exception e) {
      throw new TokenizerException(className + "Problems encountered while"
              + " reading the file with token type names: " + fileName);
    }

    int len = data.length;
    // All 256 ids start as not_defined, so any byte looked up has a name; a later line for the
    // same id overwrites an earlier one.
    tokenNames = new String[256];
    Arrays.fill(tokenNames, "not_defined");

    for (int i = 0; i < len; i++) {
      // Each line must hold exactly an id and a name separated by spaces or tabs, so names cannot
      // contain blanks, and a blank line fails this count check.
      StringTokenizer s = new StringTokenizer(data[i], " \t");
      if (s.countTokens() != 2)
        throw new TokenizerException(className + "Invalid format of "
                + "the file with the token type names: " + fileName);

      // A non-numeric id throws NumberFormatException, which initialize catches.
      int index = new Integer(s.nextToken()).intValue();

      if (index < 0 || index >= 256)
        throw new TokenizerException(className + "Invalid token ID: " + index
                + " in the file with the token type names: " + fileName);

      tokenNames[index] = s.nextToken();
    }
  }

  private void init() {
    // Resets both runtime switches to their defaults: trimming on, whitespace tokens off.
    switchOnBorderSeparatorTrimming();
    ignoreWhitespaceTokens();
  }

  @Override
  protected boolean initialize(Configuration configuration) {

    // Steps run in this order and stop at the first exception, which is logged and turned into
    // false; tables built before the failure stay set.
    try {
      setWhitespaces(configuration);
      setTokenSeparators(configuration);
      createAutomaton(configuration);
      setTokenTypeNames(configuration);
      setName(configuration.getFeature(CompilationFeatures.NAME.getName()));
      init();
      return true;
    } catch (Exception e) {
      Component.loggerMessage(className + e.getMessage());
      return false;
    }
  }

  /**
   * Every caller passes the position of the last char as end, so token spans are inclusive at both
   * ends.
   */
  private final class MyTokenItem extends AbstractTokenItem {

    private byte type;

    @Override
    public byte getType() {
      return type;
    }

    @Override
    protected String getType(byte type) {
      // Masking with 0xFF maps negative bytes to 128 to 255, so every type byte indexes the
      // 256-slot table.
      return tokenNames[type & 0xFF];
    }

    @Override
    protected void setType(byte type) {
      this.type = type;
    }

    MyTokenItem(int start, int end, boolean isWhitespace, byte type) {
      super(start, end, isWhitespace, type);
    }

    @Override
    public String toString() {
      return "[" + getStart() + "," + getEnd() + "," + getTypeAsString() + ","
              + isWhiteSpace() + "]";
    }

  }

  private byte classifyToken(char[] inputText, int start, int end) {
    // Walks inputText from start to end inclusive. From the reached state it needs a finalEmission
    // step, and the type is the label of that helper state's first transition. Any missing step
    // yields OTHER: for example, a prefix of a known word, or a known sequence with no type
    // attached.
    DictionaryLetterFSA.State currentState = DictionaryLetterFSATraversing
            .delta(classifier, inputText, start, end);

    if (currentState != null) {
      DictionaryLetterFSA.Transition currentTransition = currentState
              .getTransitionLabelledWith(finalEmission);
      currentState = currentTransition != null ? currentTransition
              .getTargetState() : null;
    }

    if (currentState != null)
      return (byte) currentState.getFirstTransition().getLabel();

    return OTHER;
  }

  @Override
  public ArrayList<AbstractTokenItem> tokenize(char[] inputText) {

    // Scans once from left to right. Non-whitespace chars extend the open chunk, and each chunk is
    // handled when whitespace or the end of input closes it. An empty array yields an empty list.
    int len = inputText.length;
    ArrayList<AbstractTokenItem> tokens = new ArrayList<AbstractTokenItem>(
            len / 10 + 1);

    int current = 0;
    int start = 0;
    boolean intoken = false;

    boolean returnWhitespaces = producesWhitespaceTokens();
    boolean borderSeparatorTrimming = isBorderSeparatorTrimmingActive();

    byte type = OTHER;

    while (current < len) {
      if (isWhiteSpace[inputText[current]]) {
        if (intoken) {
          // current is not advanced here, so the next pass sees the same whitespace with intoken
          // false, and the else branch consumes the run.
          intoken = false;

          type = classifyToken(inputText, start, current - 1);
          if (type != OTHER) {
            tokens.add(new MyTokenItem(start, current - 1, false, type));

          } else {
            // Reached only when the whole chunk is OTHER. Trimming is tried first if active, then
            // splitting at separators; a chunk matched by trimming is not split.
            type = borderSeparatorTrimming ? classifyWithBorderseparatorTrimming(
                    tokens, inputText, current, start)
                    : OTHER;
            if (type == OTHER) {
              start = decomposeUnclassifiedToken(tokens, inputText, current,
                      start);
            }
          }
        } else {
          start = current;
          // Swallows the whole whitespace run, so consecutive blanks yield at most one whitespace
          // token.
          while (current < len && isWhiteSpace[inputText[current]]) {
            current++;
          }
          if (returnWhitespaces)
            tokens.add(new MyTokenItem(start, current - 1, true, OTHER));
        }
      } else {
        if (!intoken) {
          intoken = true;
          start = current;
        }
        current++;
      }
    }
    // don't forget last token
    if (intoken) {
      // Input that ends in non-whitespace leaves a chunk open; it goes through the same three
      // steps with current equal to len.
      type = classifyToken(inputText, start, current - 1);
      if (type != OTHER) {
        tokens.add(new MyTokenItem(start, current - 1, false, type));
      } else {
        type = borderSeparatorTrimming ? classifyWithBorderseparatorTrimming(
                tokens, inputText, current, start)
                : OTHER;
        if (type == OTHER) {
          start = decomposeUnclassifiedToken(tokens, inputText, current, start);
        }
      }
    }
    return tokens;
  }

  private int decomposeUnclassifiedToken(ArrayList<AbstractTokenItem> tokens,
          char[] inputText, int current, int start) {

    // Breaks inputText from start up to current (exclusive) at every token separator. Each
    // separator becomes a one-char token, and each run between separators becomes its own token,
    // each classified separately: "ab.,c" gives ab, ., , and c. Returns where the last piece
    // starts, or current if the chunk ends in a separator.
    boolean isInToken = false;
    int myStart = start;
    int count = start;

    while (count < current) {
      if (isTokenSeparator[inputText[count]]) {

        if (isInToken) {
          tokens.add(new MyTokenItem(myStart, count - 1, false,
                  classifyToken(inputText, myStart, count - 1)));
        }
        tokens.add(new MyTokenItem(count, count, false, classifyToken(
                inputText, count, count)));

        myStart = ++count;
        isInToken = false;

      } else {
        if (!isInToken) {
          myStart = count;
          isInToken = true;
        }
        count++;
      }
    }
    // last token
    if (isInToken) {
      tokens.add(new MyTokenItem(myStart, count - 1, false, classifyToken(
              inputText, myStart, count - 1)));
    }
    return myStart;
  }

  private byte classifyWithBorderseparatorTrimming(
          ArrayList<AbstractTokenItem> tokens, char[] inputText, int current,
          int start) {

    // current is one past the chunk's last char. At most one separator is dropped from each border
    // and the rest is classified; only if that succeeds are the dropped separators emitted as
    // one-char tokens around the core. "(EU)" with EU known gives (, EU and ); "((EU))" tries only
    // "(EU)". A one- or two-char chunk made only of separators leaves nothing to classify and
    // returns OTHER.
    byte type = OTHER;

    boolean initialSeparator = isTokenSeparator[inputText[start]];
    boolean finalSeparator = isTokenSeparator[inputText[current - 1]];

    int newStart = start + (initialSeparator ? 1 : 0);
    int newEnd = current - 1 - (finalSeparator ? 1 : 0);

    type = newEnd >= newStart ? classifyToken(inputText, newStart, newEnd)
            : OTHER;

    if (type != OTHER) {
      if (initialSeparator) {
        tokens.add(new MyTokenItem(start, start, false, classifyToken(
                inputText, start, start)));
      }

      tokens.add(new MyTokenItem(newStart, newEnd, false, type));

      if (finalSeparator) {
        tokens.add(new MyTokenItem(current - 1, current - 1, false,
                classifyToken(inputText, current - 1, current - 1)));
      }
    }
    return type;
  }

  public void switchOnBorderSeparatorTrimming() {
    // Read once at the start of each tokenize call; init and applySpecificSettings set it.
    borderSeparatorTrimming = true;
  }

  public void switchOffBorderSeparatorTrimming() {
    borderSeparatorTrimming = false;
  }

  public boolean isBorderSeparatorTrimmingActive() {
    return borderSeparatorTrimming;
  }

}
