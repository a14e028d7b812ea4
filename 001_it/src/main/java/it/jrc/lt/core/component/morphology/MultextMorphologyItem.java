package it.jrc.lt.core.component.morphology;

/**
 * A reading built by MultextMorphology: lemma and attribute string (the MSD without its first
 * char, the part of speech) as found in the dictionary.
 */
final class MultextMorphologyItem extends AbstractMorphologyItem {

	private final String lemma;
	private final String attributes;

	MultextMorphologyItem(int start, int end, char pos, String lemma, String attributes) {
		setStart(start);
		setEnd(end);
		setPos(pos);
		this.lemma = lemma;
		this.attributes = attributes;
	}

	/**
	 * A fresh array on each call, so the caller may change it.
	 */
	@Override
	public char[] getLemma() {
		return lemma.toCharArray();
	}

	@Override
	public char getTag(int index) {
		// Positions outside the attribute string give '-', the MULTEXT "not applicable" value.
		return (index >= 0 && index < attributes.length()) ? attributes.charAt(index) : '-';
	}

	/**
	 * An unknown part of speech gives '-', like a position outside the string.
	 */
	@Override
	public char getTag(String tagName) {
		MultextPartOfSpeech p = MultextPartOfSpeech.getPartOfSpeech(getPos());
		return (p != null) ? getTag(p.getTagIndex(tagName)) : '-';
	}

	@Override
	public String getTagName(int index) {
		return MultextPartOfSpeech.getTagName(getPos(), index);
	}

	/**
	 * A fresh copy; changing it does not change the item.
	 */
	@Override
	public char[] getTags() {
		return attributes.toCharArray();
	}

	/**
	 * Counts the attribute chars only; the part-of-speech char is not included.
	 */
	@Override
	public int getNumberTags() {
		return attributes.length();
	}

}
