package it.jrc.lt.core.component.tokenizer;

/**
 * Raised by ClassifyingTokenizer when its sources cannot be read or are malformed.
 */
public class TokenizerException extends Exception {

	/**
	 * Fixed serial version, needed because Exception is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public TokenizerException(String message) {
		super(message);
	}
}
