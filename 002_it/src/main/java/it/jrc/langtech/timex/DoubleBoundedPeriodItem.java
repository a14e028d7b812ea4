package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

/**
 * This class is for TIMEX items of type "double bounded period".
 * 
 */
public class DoubleBoundedPeriodItem extends PeriodItem {
	
	/**
	 * Uses PeriodItem's construction as it is; only the class identifies the double bounded kind.
	 */
	public DoubleBoundedPeriodItem(InputFeatureStructure fs,
			GrammarInterpreter myGInt, int intType, String text) {
		super(fs, myGInt, intType, text);
	}

}
