package it.jrc.lt.core.component.tokenizer;

import it.jrc.lt.core.component.Component;

import java.util.ArrayList;
import java.util.Map;

public abstract class AbstractTokenizer extends Component {
	
	private boolean whitespaceTokens;
	
	
	
	/**
	 * Whitespace tokens are off by default; callers or settings must switch them on.
	 */
	protected AbstractTokenizer(){
		super();
		ignoreWhitespaceTokens();
	}

	/**
	 * Names must match exactly, case included; null or any unknown name yields null rather than an
	 * exception.
	 */
	public static AbstractTokenizer createInstance(String type) {
		if (type == null)
			return null;
		else if (type.compareTo("basicTokenizer") == 0) {
			return new BasicTokenizer();
		} else if (type.compareTo("classifyingTokenizer") == 0) {
			return new ClassifyingTokenizer();
		}
		return null;
	}
	

	
	/**
	 * Forces the tokenizer to produce whitespace tokens.
	 */
	public void produceWhitespaceTokens() {
		whitespaceTokens = true;
	}
	/**
	 * Forces the tokenizer not to produce any whitespace token.
	 */
	public void ignoreWhitespaceTokens() {
		whitespaceTokens = false;		
	}
	
	/**
	 * Returns true if the tokenizer produces whitespace tokens. 
	 * @return true if the tokenizer produces whitespace tokens, false 
	 * otherwise.
	 */
	public boolean producesWhitespaceTokens() {
		return whitespaceTokens; 
	}
	
	/**
	 * Tokenizes the specific text and encodes the result of the tokenization
	 * into the TokenItems.
	 * @param inputText A string representation of the text to encode.
	 * @return the TokenItems containing the result of the encoding of the
	 * given text.
	 */
	public ArrayList<AbstractTokenItem> tokenize(String inputText) {
		// Token offsets index this char array, so they are also valid String indices for
		// inputText.
		return tokenize(inputText.toCharArray());
	}
	

	/**
	 * Tokenizes the specific text and encodes the result of the tokenization
	 * into the TokenItems.
	 * @param inputText the characters of the text to encode.
	 * @return the TokenItems containing the result of the encoding of the
	 * given text.
	 */
	public abstract ArrayList<AbstractTokenItem> tokenize(char[] inputText); 

	public abstract Map<Byte, String> getTypeNames();
}
