package it.jrc.lt.core.component.gazetteer;

import it.jrc.lt.core.component.Component;
import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.util.ArrayList;

/**
 * Abstract class for creating gazetteers.
 * <p> 
 *
 * Gazetteers can operate both in token position mode or
 * character position mode (default behavior). This mode, among others,
 * determines the semantics of the results of the look-up methods.
 * 
 * Gazetteers may Handle text in case sensitive and insensitive way.
 *
 * One of the searching strategies (see SearchStrategy) needs to be selected.
 *   
 * */

public abstract class AbstractGazetteer extends Component {

	/**
	 * These are marked transient, so position mode, case mode and strategy are left out of Java
	 * serialization of this object.
	 */
	protected transient boolean returnTokenPosition;

	protected transient boolean caseSensitive;

	protected transient SearchStrategy myStrategy;

	/**
	 * Defaults are character positions, case-sensitive matching and the longest-match strategy.
	 * Call the setters before look-ups to change them.
	 */
	public AbstractGazetteer() {
		returnCharacterPositions();
		caseSensitiveModeActive();
		
		setSearchStrategy(SearchStrategy.LONGEST_MATCH);
	}

	public void returnTokenPositions() {
		returnTokenPosition = true; 
	}

	public void returnCharacterPositions() { 
		returnTokenPosition = false;
	}

	public boolean producesTokenPositions() {  
		return returnTokenPosition; 
	}

	public void caseInsensitiveModeActive() { 
		caseSensitive = false; 
	}

	public void caseSensitiveModeActive() { 
		caseSensitive = true; 
	}

	public boolean isCaseSensitive() { 
		return caseSensitive; 
	}

	public void setSearchStrategy(SearchStrategy strategy) {  
		myStrategy = strategy; 
	}

	public SearchStrategy getSearchStrategy() { 
		return myStrategy; 
	}


	public abstract Attributes getAttributes();

	/**
	 * see: {@link #findMatch(ArrayList, char[])}
	 * */

	public ArrayList<AbstractDisjunctionOfGazetteerItems> findMatch(
			ArrayList<AbstractTokenItem> tokens, String inputText) {

		// The String overloads convert with toCharArray and defer to the char[] versions. A null
		// string throws NullPointerException here.
		return findMatch(tokens, inputText.toCharArray());
	}

	/**
	 * Returns null when no match has been found. The order of the
	 * results is according to the order of the tokens.
	 * 
	 * Multiple (possibly different) gazetteer entries can match single token
	 * sequence (e.g. different gazetteer entries with the same
	 * name and different entity type).
	 */
	public abstract ArrayList<AbstractDisjunctionOfGazetteerItems> findMatch(
			ArrayList<AbstractTokenItem> tokens, char[] inputText);

	/**
	 * Returns null when no match has been found. Multiple (possibly different)
	 * entries can match given word.
	 */
	public abstract AbstractDisjunctionOfGazetteerItems lookUp(char[] word);

	/**
	 * Returns null when no match has been found.
	 * Multiple (possibly different) entries can match given word.
	 * */
	public abstract AbstractDisjunctionOfGazetteerItems lookUpLongestPrefix(char[] word);

	/**
	 * see: {@link AbstractGazetteer#lookUp(char[] word)}
	 * */
	public AbstractDisjunctionOfGazetteerItems lookUp(String word) {
		// Same null rule as the findMatch overload above.
		return lookUp(word.toCharArray());
	}

	/**
	 * see: {@link AbstractGazetteer#lookUpLongestPrefix(char[] word) }
	 * */
	public AbstractDisjunctionOfGazetteerItems lookUpLongestPrefix(String word) {
		return lookUpLongestPrefix(word.toCharArray());
	}

	/**
	 * Only the exact, case-sensitive name "basicGazetteer" is known. Any other name yields null,
	 * and a null name throws NullPointerException.
	 */
	public static AbstractGazetteer createInstance(String type) {
		if (type.compareTo("basicGazetteer") == 0)
			return new ExtendedGazetteer();
		else
			return null;
	}
	/**
	 * 
	 * Creates Gazetteer from a set of gazetteer files.
	 * For gazetteer entries the semantics of individual attributes
	 * can be specified.
	 *  
	 * */

	public abstract boolean createFrom(String[] gazetteerFiles,  String[] attributes_semantics,
			Configuration configuration) throws GazetteerException;

	/**
	 * This method is similar to {@link #findMatch(ArrayList, char[])}.
	 * However here the start position is given and matches are enforced
	 * to take place at this position in the input text.
	 * */
	
	public abstract AbstractDisjunctionOfGazetteerItems 
	findMatchAtGivenPosition(ArrayList<AbstractTokenItem> tokens, char[] inputText,
			int startPos, boolean enforceWhitespaceAfter);



	/**
	 * see: {@link #findMatchAtGivenPosition(ArrayList, char[], int, boolean)}
	 * 
	 * */
	public AbstractDisjunctionOfGazetteerItems 
	findMatchAtGivenPosition(ArrayList<AbstractTokenItem> tokens, String inputText,
			int startPos, boolean enforceWhitespaceAfter) {

		return findMatchAtGivenPosition(tokens, inputText.toCharArray(),
				startPos, enforceWhitespaceAfter);
	}
}
