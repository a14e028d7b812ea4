package it.jrc.langtech.nexus.entity;

/**
 * An item found in a document: its text and its character span (both ends inclusive).
 */
public class EventItem {

	/**
	 * Both ends are inclusive, so the text is content.substring(posFrom, posTo + 1), and a
	 * one-character item has posFrom equal to posTo.
	 */
	protected int posFrom;
	protected int posTo;
	protected String text;

	public EventItem(int posFrom, int posTo, String text) {
		this.posFrom = posFrom;
		this.posTo = posTo;
		this.text = text;
	}

	public int getPosFrom() {
		return posFrom;
	}

	public int getPosTo() {
		return posTo;
	}

	public String getText() {
		return text;
	}
}
