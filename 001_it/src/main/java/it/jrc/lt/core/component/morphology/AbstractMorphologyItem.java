package it.jrc.lt.core.component.morphology;

import it.jrc.lt.core.textitem.TextItem;

/**
 * One morphological reading of a word: its lemma, its part of speech and its tags (the MULTEXT
 * attribute values that follow the part of speech, one char each).
 */
public abstract class AbstractMorphologyItem extends TextItem {

	/**
	 * The part-of-speech char, which is kept apart from the tag string.
	 */
	private char pos;

	public char getPos() {
		return pos;
	}

	public void setPos(char pos) {
		this.pos = pos;
	}

	public abstract char[] getLemma();

	/**
	 * The value of the tag at the given position of the attribute string.
	 */
	public abstract char getTag(int index);

	/**
	 * The value of the tag of the given name (see MultextPartOfSpeech).
	 */
	public abstract char getTag(String tagName);

	/**
	 * The name of the tag at that position, which depends on this reading's part of speech.
	 */
	public abstract String getTagName(int index);

	public abstract char[] getTags();

	/**
	 * Length of the tag string; tag positions run from 0 to this minus one.
	 */
	public abstract int getNumberTags();
}
