package it.jrc.lt.core.component.gazetteer;

import it.jrc.lt.core.textitem.TextItem;

/**
 * A base class for gazetteer entries. 
 * An entry can contain pairs of attribute:value. 
 */
public abstract class AbstractGazetteerItem extends TextItem {

	/**
	 * Number of attribute:value pairs. It starts at 0 and changes only through setSize, so
	 * subclasses must set it to the range that getValue(i) and the other indexed getters accept.
	 */
	private int size;

	protected AbstractGazetteerItem() {
		size = 0;
	}

	/**
	 * 
	 * Returns the number of attribute:value pairs in the gazetteer entry.
	 * 
	 * */

	public int getSize() {
		return size;
	}



	public abstract AttributeValuePair getAVPair(int i);

	public abstract String getAttributeName(int i);

	public abstract Attribute getAttribute(int i);

	public abstract String getValue(int i);

	protected void setSize(int size) {
		this.size = size;
	}
}
