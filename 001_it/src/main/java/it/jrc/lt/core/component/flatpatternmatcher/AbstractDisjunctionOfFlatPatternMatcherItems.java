package it.jrc.lt.core.component.flatpatternmatcher;

/**
 * The matches found for one span of tokens: several when patterns of different types match it.
 */
public abstract class AbstractDisjunctionOfFlatPatternMatcherItems {

	public abstract int getNumberOfItems();

	/**
	 * i runs from 0 to getNumberOfItems() minus one.
	 */
	public abstract AbstractFlatPatternMatcherItem getItem(int i);
}
