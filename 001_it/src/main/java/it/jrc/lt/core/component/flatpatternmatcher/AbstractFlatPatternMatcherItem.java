package it.jrc.lt.core.component.flatpatternmatcher;

import it.jrc.lt.core.textitem.TextItem;

/**
 * A match of a flat pattern: its span, and the codes of the type and subtype the pattern was
 * given; the subclass turns the codes back into names.
 */
public abstract class AbstractFlatPatternMatcherItem extends TextItem {

	/**
	 * Byte codes whose names only the subclass knows, through getType(byte) and getSubType(byte).
	 */
	private byte type;
	private byte subtype;

	/**
	 * Leaves the span and the codes at their defaults, for subclasses that set them later.
	 */
	protected AbstractFlatPatternMatcherItem() {
	}

	protected AbstractFlatPatternMatcherItem(int start, int end, byte type, byte subtype) {
		setStart(start);
		setEnd(end);
		this.type = type;
		this.subtype = subtype;
	}

	public byte getType() {
		return type;
	}

	public byte getSubType() {
		return subtype;
	}

	/**
	 * Maps a type code to its name; getTypeAsString relies on it.
	 */
	protected abstract String getType(byte type);

	protected abstract String getSubType(byte subtype);

	public String getTypeAsString() {
		return getType(type);
	}

	public String getSubTypeAsString() {
		return getSubType(subtype);
	}
}
