/*
 * Splits a character array into tokens using two boolean lookup tables indexed by character value,
 * one for whitespace and one for token separators. The tables are filled from default strings in
 * the constructor, or from the Whitespaces and TokenSeparators features in initialize. tokenize
 * makes one pass over the input: runs of other characters become non-whitespace tokens, and each
 * separator becomes its own one-character token. Whitespace runs become whitespace tokens only
 * when whitespace tokens are enabled, which applySpecificSettings does when the WhitespaceTokens
 * feature is "true". Token start and end are inclusive offsets into the input.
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

import selritor.util.functions.DataStream;

final class BasicTokenizer extends AbstractTokenizer {
	/**
	 * Indexed directly by a char value, so the MAX_CHAR size covers every possible char without a
	 * bounds check.
	 */
	private boolean[] isWhiteSpace;
	private boolean[] isTokenSeparator = new boolean[MAX_CHAR];
	private static final String defaultWhitespaces = "\t\f\n\r ";
	/**
	 * Each of these characters becomes a one-character token, so "e-mail" yields [0,0], [1,1] and
	 * [2,5].
	 */
	private static final String defaultTokenSeparators = "\"\\',`.:;{}[]()~*!$<+@#>?/%^&-|\u201d\u201c\u2019\u2014\u2018\u00a3\u00a5\u00a2\u20ac\u00a9\u00b4\u02b9\u02bb\u02bc\u02bd\u02ca\u02cb\u02ba\u02dc\u02dd\u00ab\u00bb"; 
	private static final String defaultName = "DefaultBasicTokenizer";

	
	private enum TokenType {
		WHITESPACE((byte) 0, "whitespace"), 
		NON_WHITESPACE((byte) 1, "non-whitespace"); 

		private final byte code;
		private final String description;
		/**
		 * Built once from values(), mapping code 0 to "whitespace" and code 1 to "non-whitespace";
		 * getTypeNames and BasicTokenItem.getType(byte) both read it.
		 */
		static final HashMap<Byte, String> types;
		static {
			types = new HashMap<Byte, String>();
			TokenType[] myTypes = TokenType.values();
			for(TokenType t:myTypes)
			{
				types.put(t.getCode(), t.getDescription());
			}
			
		}

		TokenType(byte code, String description) {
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

	/**
	 * Protected constructor of the class. 
	 */
	protected BasicTokenizer() {
		super();
		isWhiteSpace = new boolean[MAX_CHAR];
		name = defaultName;
		initIsArrays(defaultWhitespaces, defaultTokenSeparators);
	}

	/**
	 * Marks the given whitespace and token-separator characters in the lookup arrays.
	 * @param whitespaces
	 * @param tokenSeparators
	 */
	private void initIsArrays(String whitespaces, String tokenSeparators) {
		// Both tables are cleared first, so configured characters replace the defaults rather than
		// adding to them.
		Arrays.fill(isWhiteSpace, false);
		Arrays.fill(isTokenSeparator, false);
		int len = tokenSeparators.length();
		for (int i = 0; i < len; i++) {
			isTokenSeparator[(int) tokenSeparators.charAt(i)] = true;
		}
		len = whitespaces.length();
		for (int i = 0; i < len; i++) {
			isWhiteSpace[(int) whitespaces.charAt(i)] = true;
		}
	}
	
	/**
	 * Returns false if either table or the name is null.
	 */
	public boolean hasBeenInitialized() {
		if (isTokenSeparator == null)
			return false;
		if (isWhiteSpace == null)
			return false;
		if (getName() == null)
			return false;
		return true;
	}

	/**
	 * The write order (whitespace table, separator table, name) must match the read order in
	 * readFromStream.
	 */
	public void writeToStream(DataOutputStream d) throws IOException {
		DataStream.writeBooleanArray(d, isWhiteSpace);
		DataStream.writeBooleanArray(d, isTokenSeparator);
		DataStream.writeString(d, getName());
	}

	public void readFromStream(DataInputStream d) throws IOException {
		isWhiteSpace = DataStream.readBooleanArray(d);
		isTokenSeparator = DataStream.readBooleanArray(d);
		setName(DataStream.readString(d));
	}

	

	private static final class CompilationFeatures {

	    /**
	     * NAME is read by initialize but is not listed in FEATURES, so getCompilationFeatures
	     * reports only the two character-set features.
	     */
	    static final ConfigurationFeature WHITESPACES = ConfigurationFeature.createFeature("Whitespaces", false,"");	    
	    static final ConfigurationFeature TOKEN_SEPARATORS = ConfigurationFeature.createFeature("TokenSeparators", false,"");
	    static final ConfigurationFeature NAME = ConfigurationFeature.createFeature("Name", true,"");
	    static final ConfigurationFeature[] FEATURES={
	    	WHITESPACES,
	    	TOKEN_SEPARATORS
	    };
	}
	@Override
	protected List<ConfigurationFeature> getCompilationFeatures() {
		return Collections.unmodifiableList(Arrays.asList(CompilationFeatures.FEATURES));
	}
    
    private static final class DeploymentFeatures {
	    static final ConfigurationFeature CHARACTER_SET = ConfigurationFeature.createFeature("CharacterSet", false, "UTF-8");
	    static final ConfigurationFeature WHITESPACE_TOKENS = ConfigurationFeature.createFeature("WhitespaceTokens", false, "false");
	    static final ConfigurationFeature[] FEATURES={
	    	CHARACTER_SET,
	    	WHITESPACE_TOKENS
	    };
    }
    @Override
    protected List<ConfigurationFeature> getDeploymentFeatures() {
    	return Collections.unmodifiableList(Arrays.asList(DeploymentFeatures.FEATURES));
	}
	
	@Override
	protected boolean initialize(Configuration configuration){
		try {
			// An empty or absent value falls back to the defaults with a log message instead of
			// failing.
			String whitespaces = configuration.getFeature(CompilationFeatures.WHITESPACES.getName(), "");
			if (whitespaces.length() == 0) {
				whitespaces = defaultWhitespaces;
				Component.loggerMessage(className+"Missing or invalid value of the feature: "+CompilationFeatures.WHITESPACES.getName()+". Default settings will be used."); 
			}
			String tokenSeparators = configuration.getFeature(CompilationFeatures.TOKEN_SEPARATORS.getName(), "");
			if (tokenSeparators.length() == 0) {
				tokenSeparators = defaultTokenSeparators;
				Component.loggerMessage(className+"Missing or invalid value of the feature: "+CompilationFeatures.TOKEN_SEPARATORS.getName()+". Default settings will be used."); 
			}
			initIsArrays(whitespaces, tokenSeparators);
			String name=configuration.getFeature(CompilationFeatures.NAME.getName(), "");
			// At this point the tables are already rebuilt, so a missing name returns false with
			// the new tables in place.
			if (name.length() == 0) {
				Component.loggerMessage(className+"Missing feature: "+CompilationFeatures.NAME.getName()); 
				return false;
			} 
			setName(name);
			return true;
		} catch (Exception e) {
			Component.loggerMessage(className+e.getMessage());
			return false;
		}
		
		
	}

	@Override
	public Map<Byte, String> getTypeNames() {
		return Collections.unmodifiableMap(TokenType.types);
	}

	private final class BasicTokenItem extends AbstractTokenItem {
		private byte type;

		@Override
		public byte getType() {
			return type;
		}

		@Override
		protected String getType(byte nextType) {
			return TokenType.types.get(nextType);
		}

		@Override
		protected void setType(byte nextType) {
			type = nextType;
		}

		BasicTokenItem(int start, int end, boolean isWhitespace, byte type) {
			super(start, end, isWhitespace, type);

		}

		
		@Override
		public String toString() {
			return new StringBuilder("[").append(getStart()).append(",").append(getEnd()).append(",").append(getTypeAsString()).append(",").append(isWhiteSpace()).append("]").toString();
		}

	}

	/* (non-Javadoc)
	 * @see it.jrc.lt.core.component.tokenizer.AbstractTokenizer#tokenize(char[])
	 */
	@Override
	public ArrayList<AbstractTokenItem> tokenize(char[] inputText) {
		int len = inputText.length;

		// The initial capacity assumes about one token per five characters; the list grows beyond
		// that as needed.
		ArrayList<AbstractTokenItem> tokens = new ArrayList<AbstractTokenItem>(
				(len / 5) + 1);

		int current = 0;
		int start = 0;
		char nextSymbol;
		boolean returnsWhitespaces = producesWhitespaceTokens();
		
		boolean intoken = false;

		while (current < len) {
			nextSymbol = inputText[current];

			// A character in both tables closes the open token and then takes the separator
			// branch, because the separator test comes first.
			if (isWhiteSpace[nextSymbol] || isTokenSeparator[nextSymbol]) {
				// end of token
				if (intoken) {
					tokens.add(new BasicTokenItem(start, current - 1, false, TokenType.NON_WHITESPACE.getCode()));
					intoken = false;
				}
				// if it is token-separator
				if (isTokenSeparator[nextSymbol]) {
					// token-separator
					tokens.add(new BasicTokenItem(current, current, false, TokenType.NON_WHITESPACE.getCode()));
				} else {
					// The inner loop consumes the whole whitespace run, and current-- steps back
					// so the outer current++ lands on the first character after it. For "a  b"
					// this gives [0,0], then [1,2] as whitespace, then [3,3]. When disabled,
					// whitespace is skipped one character per outer pass.
					if(returnsWhitespaces) {
						// start of multiple whitespaces
						start = current;
						while ((current < len)
								&& isWhiteSpace[inputText[current]]) {
							current++;
						}
						current--;
						tokens
								.add(new BasicTokenItem(start, current, true, TokenType.WHITESPACE.getCode()));
					}
				}
			} else {
				// not white space | not token separator
				if (!intoken) {
					start = current;
					intoken = true;
				}
			}
			current++;
		}

		// Flushes a token still open when the input ends; current equals len here, so its end is
		// len-1. Empty input returns an empty list.
		if (intoken) {
			tokens.add(new BasicTokenItem(start, current - 1, false, TokenType.NON_WHITESPACE.getCode()));
		}

		return tokens;
	}

	@Override
	protected void applySpecificSettings(Configuration configuration) {
		// Only the exact lowercase "true" enables whitespace tokens; any other value leaves the
		// current setting unchanged.
		String value = configuration.getFeature(DeploymentFeatures.WHITESPACE_TOKENS.getName());
		if (value.compareTo("true") == 0) {
			produceWhitespaceTokens();
		}
	}

	private static final transient String className="["+BasicTokenizer.class.getSimpleName()+"] ";
	/**
	 * There are 65536 distinct char values, so this is the size of each lookup table.
	 */
	private static final transient int MAX_CHAR=65536;

}
