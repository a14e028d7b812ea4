package it.jrc.lt.core.component.flatpatternmatcher;

import selritor.util.arraylist.StringArrayList;

/**
 * Gives each token the token classes ("[Class]" pattern elements) it belongs to, so that the flat
 * pattern matcher can match a token by its classes as well as by its surface form.
 */
public abstract class TokenTagger {

	/**
	 * Only the exact name "basicTokenTagger" is known; any other name, null included, gives null.
	 */
	public static TokenTagger getInstance(String name) {
		// compareTo is case sensitive; each call gives a fresh tagger that must be initialized
		// before use.
		if (name != null && name.compareTo("basicTokenTagger") == 0)
			return new BasicTokenTagger();
		return null;
	}

	/**
	 * Reads the tagger's settings from the file; false when it can't be read or is malformed.
	 */
	public abstract boolean initialize(String file);

	/**
	 * The classes of the token, in the order of the settings; empty when it has none.
	 */
	public abstract StringArrayList tagToken(String token);

	/**
	 * The class given to whitespace tokens.
	 */
	public abstract String tagForWhiteSpaceToken();
}
