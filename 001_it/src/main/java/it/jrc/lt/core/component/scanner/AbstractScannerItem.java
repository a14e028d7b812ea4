package it.jrc.lt.core.component.scanner;

import it.jrc.lt.core.textitem.TextItem;

/**
 * A typed span of text found by a scanner. The type is a code that callers use as an array
 * index (see BasicScanner.CharType.getCode).
 */
public abstract class AbstractScannerItem extends TextItem {

	protected AbstractScannerItem(int start, int end) {
		setStart(start);
		setEnd(end);
	}

	/**
	 * Used by callers as an array index, so the code must stay non-negative.
	 */
	public abstract byte getType();

	public abstract String getTypeAsString();

	public abstract String getSubTypeAsString();
}
