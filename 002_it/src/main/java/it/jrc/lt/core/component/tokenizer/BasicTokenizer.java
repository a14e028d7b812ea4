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

import selritor.util.functions.DataStream;

final class BasicTokenizer extends AbstractTokenizer {



  private boolean[] isWhiteSpace;

  private boolean[] isTokenSeparator;

  private static final String defaultWhitespaces = "\t\f\n\r ";

  private static final String defaultTokenSeparators = "\"\\'," + '`' + ".:;{}[]()~*!$<+@#>?/%^&-|”“’—‘£¥¢€©´ʹʻʼʽˊˋʺ˜˝«»";

  private static final transient String className = "[" + BasicTokenizer.class.getSimpleName() + "] ";

  /**
   * This is the number of distinct char values, so the lookup arrays cover every char.
   */
  private static final transient int MAX_CHAR = 65536;
  /**
   * <p> Constructor
   *
   */
  protected BasicTokenizer(){
    isTokenSeparator = new boolean[MAX_CHAR];
    isWhiteSpace = new boolean[MAX_CHAR];
    initIsArrays(defaultWhitespaces, defaultTokenSeparators);
  }


  /**
   * Both arrays are cleared first, so a new configuration fully replaces the previous character
   * sets. A character listed in both strings ends up flagged in both arrays.
   */
  private void initIsArrays(String whitespaces, String separators){
    java.util.Arrays.fill(isWhiteSpace, false);
    java.util.Arrays.fill(isTokenSeparator, false);
    int len = separators.length();
    for(int i = 0; i < len; ++i){
      isTokenSeparator[separators.charAt(i)] = true;
    }
    len = whitespaces.length();
    for(int i = 0; i < len; ++i){
      isWhiteSpace[whitespaces.charAt(i)] = true;
    }
  }



  @Override
  public boolean hasBeenInitialized() {
    if(isTokenSeparator == null)
      return false;
    if(isWhiteSpace == null)
      return false;
    // The arrays are filled by the constructor, so in practice this check depends on whether a
    // name has been set by initialize or readFromStream.
    if(getName() == null)
      return false;
    return true;
  }



  /**
   * <p>Function used to output the content of the given component's instance into
   * the file used to store binary representations of the components.</p>
   *
   * @param out The pointer to the binary file used to store the Components's binaries.
   * @throws IOException
   */
  @Override
  public void writeToStream(DataOutputStream out) throws IOException {
    DataStream.writeBooleanArray(out, isWhiteSpace);
    DataStream.writeBooleanArray(out, isTokenSeparator);
    DataStream.writeString(out, getName());
  }
  /**
   * <p>Function used to read the content of the tokenizer from the given
   * data stream into this tokenizer's instances</p>
   *
   * @param in The pointer to the binary file used to store the Components's binaries.
   * @throws IOException
   */
  @Override
  public void readFromStream(DataInputStream in) throws IOException {
    // The fields must be read in exactly the order writeToStream writes them: whitespace,
    // separators, then name.
    isWhiteSpace = DataStream.readBooleanArray(in);
    isTokenSeparator = DataStream.readBooleanArray(in);
    setName(DataStream.readString(in));
  }




  private static final class CompilationFeatures{

    /**
     * <p>Feature holding the specific characters that are whitespace characters.</p>
     */
    static final ConfigurationFeature WHITESPACES = ConfigurationFeature.createFeature(
        "Whitespaces", false, "");

    /**
     * <p>Feature holding the specific punctuation characters that are token separators
     * (other than whitespaces).</p>
     */
    static final ConfigurationFeature TOKEN_SEPARATORS = ConfigurationFeature.
        createFeature("TokenSeparators", false, "");

    /**
     * <p>Feature holding the value of the name of this instance.</p>
     */
    static final ConfigurationFeature NAME = ConfigurationFeature.createFeature("Name", true, "");

    /**
     * Array holding the list of tokenizer compile features of this type.
     */
    static final ConfigurationFeature[] FEATURES = {WHITESPACES, TOKEN_SEPARATORS};
  }


  /**
   * <p>Function returns the list of compilation features specific for this tokenizer.</p>
   *
   * @return The list of compilation features specific for this type of object.
   */
  @Override
  protected List<ConfigurationFeature> getCompilationFeatures() {
    return Collections.unmodifiableList(Arrays.asList(CompilationFeatures.FEATURES));
  }



  private static final class DeploymentFeatures{

    /**
     * <p>The CharacterSet feature holds the value of the type of character set
     * that should be used to correctly read data, when data/files are being processed.</p>
     *  <p>The default value is to use UTF-8 character set encoding.</p>
     */
    static final ConfigurationFeature CHARACTER_SET = ConfigurationFeature.createFeature(
        "CharacterSet", false, "UTF-8");

    /**
     * <p>Feature describing the type of documents that this resource should work with.</p>
     * <p>If the value is set to {@value java.lang.Boolean#TRUE}, the tokenizer will
     * also generate (and use) whitespace Tokens.</p>
     */
    static final ConfigurationFeature  WHITESPACE_TOKENS = ConfigurationFeature.createFeature(
        "WhitespaceTokens", false, "false");

    /**
     * Array holding the list of tokenizer deployment features of this type.
     */
    static final ConfigurationFeature[] FEATURES = {CHARACTER_SET, WHITESPACE_TOKENS};
  }


  /**
   * <p>Function returns the list of deployment features specific for this tokenizer.</p>
   *
   * @return The list of deployment features specific for this type of object.
   */
  @Override
  protected List<ConfigurationFeature> getDeploymentFeatures() {
    return Collections.unmodifiableList(Arrays.asList(DeploymentFeatures.FEATURES));
  }


  /**
   * <p>Function should always override the super's function and can be used to
   * initialise the tokenizer by using the settings used in the configuration of the
   * component.</p>
   *
   * @param configuration The components configuration used to initialise the default
   *   specific settings of this component.
   * @return TRUE if the function managed to initialise the tokenizer as specified by
   *   the configuration, and FALSE otherwise.
   */
  @Override
  protected boolean initialize(Configuration configuration) {

    try{
      // An empty value, which is also the fallback when the feature is absent, switches to the
      // defaults instead of failing.
      String whitespaces = configuration.getFeature(CompilationFeatures.WHITESPACES.getName(), "");
      if(whitespaces.length() == 0){
        whitespaces = defaultWhitespaces;
        Component.loggerMessage(className + "Missing or invalid value of the feature: " +
            CompilationFeatures.WHITESPACES.getName() + ". Default settings will be used.");
      }

      String tokenSeparators = configuration.getFeature(CompilationFeatures.TOKEN_SEPARATORS.getName(), "");
      if(tokenSeparators.length() == 0){
        tokenSeparators = defaultTokenSeparators;
        Component.loggerMessage(className + "Missing or invalid value of the feature: " +
            CompilationFeatures.TOKEN_SEPARATORS.getName() + ". Default settings will be used.");
      }


      //qui crea gli arrays con cui si determina il tipo di un carattere e lo fa utilizzando
      //i sopra inizializzati caratteri
      initIsArrays(whitespaces, tokenSeparators);


      String name = configuration.getFeature(CompilationFeatures.NAME.getName(), "");
      // The name has no default. Without it, initialisation fails.
      if(name.length() == 0){
        Component.loggerMessage(className + "Missing feature: " +
            CompilationFeatures.NAME.getName());
        return false;
      }

      setName(name);
      return true;
    }
    catch(Exception e){
      Component.loggerMessage(className + e.getMessage());
      return false;
    }
  }


  private static enum TokenType{
    WHITESPACE((byte)0, "whitespace"),
    NON_WHITESPACE((byte)1, "non-whitespace");

    private final byte code;
    private final String description;

    /**
     * This maps each type code to its description and backs both getTypeNames and
     * BasicTokenItem.getType(byte). An unknown code gives null.
     */
    static final HashMap<Byte, String> types;
    static{
      types = new HashMap<Byte, String>();
      TokenType[] myTypes = TokenType.values();
      for(TokenType t : myTypes){
        types.put(t.getCode(), t.getDescription());
      }
    }

    TokenType(byte code, String description){
      this.code = code;
      this.description = description;
    }


    byte getCode() {
      return code;
    }

    String getDescription() {
      return description;
    }
  }

  @Override
  public Map<Byte, String> getTypeNames(){
    return Collections.unmodifiableMap(TokenType.types);
  }



  private final class BasicTokenItem extends AbstractTokenItem{

    /**
     * <p>The type of the token described by a byte parameter.</p>
     */
    private byte type;

    @Override
    public final byte getType() {
      return this.type;
    }

    @Override
    protected final String getType(byte type) {
      return TokenType.types.get(type);
    }

    @Override
    protected void setType(byte type) {
      this.type = type;

    }


    /**
     * <p> For internal use only.</p>
     *
     * @param start The starting character position of this token.
     * @param end The end character position of this token.
     * @param isWhitespace TRUE if this token represents only whitespaces, and FALSE otherwise.
     * @param type The type of this token.
     */
    BasicTokenItem(int start, int end, boolean isWhitespace, byte type) {
      super(start, end, isWhitespace, type);
    }


    @Override
    public String toString(){
      return "[" + getStart() + "," +
      getEnd() + "," +
      getTypeAsString() + "," +
      isWhiteSpace() + "]";
    }
  }
  /**
   * @param inputText The characters which are to be tokenized.
   * @return A list of TokenItems - one per token in the input text.
   */
  @Override
  public ArrayList<AbstractTokenItem> tokenize(char[] inputText) {
    int len = inputText.length;
    // The initial capacity is only an estimate of about one token per five characters. The +1
    // keeps it at least 1 for very short input.
    ArrayList<AbstractTokenItem> tokens = new ArrayList<AbstractTokenItem>(len/5 + 1);
    char nextSymbol;

    int current, start;
    current = start = 0;

    boolean returnsWhitespaces = producesWhitespaceTokens();
    boolean intoken = false;

    for(; current < len; ++current){
      nextSymbol = inputText[current];
      //check if the next symbol is a white space or a token separator
      if(isWhiteSpace[nextSymbol] || isTokenSeparator[nextSymbol]){

        if(intoken){
          //we are getting out of a token
          tokens.add(new BasicTokenItem(start, current-1, false, TokenType.NON_WHITESPACE.getCode()));
          intoken = false;
        }

        // A character flagged as both separator and whitespace is treated as a separator here. It
        // becomes a one-character token and never joins a whitespace run.
        if(isTokenSeparator[nextSymbol]){
          tokens.add(new BasicTokenItem(current, current, false, TokenType.NON_WHITESPACE.getCode()));
        }
        else{
          if(returnsWhitespaces){
            start = current;

            // Skip the whole run of whitespace so that consecutive whitespace characters form a
            // single token. For example, three spaces at positions 4 to 6 give one token [4,6].
            for(; current < len && isWhiteSpace[inputText[current]]; current++);

            // Step back to the last whitespace character. The run loop stops one past it, and the
            // outer loop's ++current would otherwise skip the character that ended the run.
            --current;
            tokens.add(new BasicTokenItem(start, current, true, TokenType.WHITESPACE.getCode()));
          }
        }
      }
      else if(!intoken){
        start = current;
        intoken = true;
      }
    }
    // After the loop, current equals len, so a word running to the end of the text ends at len-1.
    if(intoken){
      tokens.add(new BasicTokenItem(start, current-1, false, TokenType.NON_WHITESPACE.getCode()));
    }
    return tokens;
  }



  /**
   * <p>Overridden function used to initialise tokenizer-specific settings.</p>
   * <p><code>whitespaceTokens</code> feature
   * should be enabled to let the tokenizer recognise all whitespace
   * symbols and group them (if they occur more than once) into single tokens.</p>
   *
   * @param configuration The tokenizer's configuration object used during the replication
   * phase of the tokenizer.
   */
  @Override
  protected void applySpecificSettings(Configuration configuration) {
    // Only the exact, case-sensitive value "true" enables whitespace tokens. Any other value
    // leaves the tokenizer's current setting unchanged.
    if(configuration.getFeature(DeploymentFeatures.WHITESPACE_TOKENS.getName()).compareTo("true") == 0){
      this.produceWhitespaceTokens();
    }
  }



}
