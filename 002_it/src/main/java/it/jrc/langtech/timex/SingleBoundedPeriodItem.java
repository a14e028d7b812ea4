package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

/**
 * Represents a temporal range of which only one bound is defined
 * (e.g. "since Tuesday" or "until 2003").
 *
 */
public class SingleBoundedPeriodItem extends PeriodItem {

	/**Constructs a single bounded period from a regular expression matching
	 */
	public SingleBoundedPeriodItem(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text) {
		// All attribute parsing is left to PeriodItem; this class adds no state of its own.
		super(fs, myGInt, intType, text);
	}

	
}
