package it.jrc.lt.core.component.morphology;

import java.util.ArrayList;

/**
 * The readings of one word (or token): several when the word is ambiguous.
 */
public class AbstractDisjunctionOfMorphologyItems {

	private final AbstractMorphologyItem[] items;

	public AbstractDisjunctionOfMorphologyItems(ArrayList<AbstractMorphologyItem> readings) {
		// Copied into an array, so later changes to the list do not reach it.
		items = readings.toArray(new AbstractMorphologyItem[readings.size()]);
	}

	public AbstractDisjunctionOfMorphologyItems(AbstractMorphologyItem[] readings) {
		// The array is kept as given, not copied.
		items = readings;
	}

	public int getNumberOfItems() {
		return items.length;
	}

	public AbstractMorphologyItem getItem(int i) {
		// An index out of range gives null instead of throwing.
		return i >= 0 && i < items.length ? items[i] : null;
	}
}
