package it.jrc.langtech.nexus.entity;

/**
 * A mention of an event found by a grammar. Its string values are the grammar type's name (index
 * 0) followed by the values of the type's attributes in their order (1, 2, ...).
 */
public class EventMention extends EventItem {

	private String[] values;

	public EventMention(int posFrom, int posTo, String text, String[] values) {
		super(posFrom, posTo, text);
		// The array is kept as given, so later changes to it by the caller show in the mention.
		this.values = values;
	}

	/**
	 * @return the i-th value, or null when the mention has no such value
	 */
	public String getItemStringValue(int i) {
		return (i >= 0 && i < values.length) ? values[i] : null;
	}
}
