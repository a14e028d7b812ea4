package it.jrc.lt.core.component.morphology;

import it.jrc.lt.core.component.Component;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.util.ArrayList;

/**
 * Base of the morphologies: look-up of the readings (lemma, part of speech, tags) of words.
 * Look-ups are case insensitive and findMatch gives a reading for unknown words, until the
 * settings switch these off.
 */
public abstract class AbstractMorphology extends Component {

	/**
	 * Deployment settings, marked transient; the constructor sets their defaults.
	 */
	private transient boolean caseSensitive;
	private transient boolean outputForUnknownWords;

	protected AbstractMorphology() {
		// Defaults: case-insensitive look-up, with output for unknown words.
		caseSensitive = false;
		outputForUnknownWords = true;
	}

	/**
	 * Only the exact name "multextMorphology" is known; any other name, null included, gives null.
	 */
	public static AbstractMorphology createInstance(String type) {
		// compareTo is case sensitive, so only this exact spelling is accepted.
		if (type != null && type.compareTo("multextMorphology") == 0)
			return new MultextMorphology();
		return null;
	}

	/**
	 * Nothing switches it back; the mode stays on for this instance.
	 */
	public void switchOnCaseSensitiveMode() {
		caseSensitive = true;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	/**
	 * Nothing undoes this on the same instance.
	 */
	public void doNotReturnOutputForUnknownWords() {
		outputForUnknownWords = false;
	}

	public boolean producesOutputForUnknownWords() {
		return outputForUnknownWords;
	}

	public abstract Language getLanguage();

	public abstract int getNumberEntries();

	public abstract boolean contains(char[] word);

	/**
	 * The readings of the word, or null when it is not in the dictionary.
	 */
	public abstract AbstractDisjunctionOfMorphologyItems search(char[] word);

	/**
	 * A null word throws NullPointerException on toCharArray.
	 */
	public AbstractDisjunctionOfMorphologyItems search(String word) {
		return search(word.toCharArray());
	}

	/**
	 * The distinct lemmas of the word, or null when it is not in the dictionary.
	 */
	public abstract String[] getLemma(char[] word);

	/**
	 * The distinct part-of-speech codes of the word's readings, one char each, or null when it is
	 * not in the dictionary.
	 */
	public abstract String getPartOfSpeech(char[] word);

	public String getPartOfSpeech(String word) {
		return getPartOfSpeech(word.toCharArray());
	}

	/**
	 * The readings of the tokens of the text, in token order.
	 */
	public abstract ArrayList<AbstractDisjunctionOfMorphologyItems> findMatch(ArrayList<AbstractTokenItem> tokens,
			char[] text);
}
