/*
 * Builds a duration expression from a grammar feature structure. It records the matched span and
 * text and copies the modifier, quantity, granularity and rule into fields; the first constructor
 * also copies the signal. It then derives three string forms from granularity and quantity: value,
 * timex3value and emmValue. The two constructors differ only in how attributes are found, either
 * by name for each position or through an index map. The three value setters run last because each
 * one reads gran, which must be non-null by then.
 */
package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.util.HashMap;

/**
 * This class is for TIMEX items of type "duration".
 * 
 */
public class DurationItem extends GenericTimexItem {
	String quant;
	
	public DurationItem (InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text) {
		int start=fs.getStart();
		int end=fs.getEnd();
		setPosFrom(start);
		setPosTo(end);
		// The feature structure's end index is inclusive, so start 4 and end 9 give the six
		// characters at indexes 4 to 9.
		setMatch(text.substring(start, end+1)); // text.substring(_from_, _to_) returns the substring from index "_from" to index "_to -1"!
		int numAttrValPairs = fs.getLen();
		//mapping
		for(int l=0;l<numAttrValPairs;l++) {
			String attributeName = myGInt.getAttributeName(intType, l);
			String value = fs.getValue(l);
			if (attributeName.equalsIgnoreCase("mod")) {
				mod = value;
				continue;
			}
			if (attributeName.equalsIgnoreCase("quant")) {
				quant = value;
				continue;
			}
			if (attributeName.equalsIgnoreCase("gran")) {
				gran = value;
				continue;
			}
			if (attributeName.equalsIgnoreCase("signal")) {
				signal = value;
				continue;
			}
			if (attributeName.equalsIgnoreCase("rule")) {
				rule = value;
				continue;
			}
		}
		type="duration";
		subtype = "duration";
		setTimeMLtype("DURATION");
		setTimex2Value();
		setTimex3Value();
		setemmValue();
	}

	public DurationItem (InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text, HashMap<String, Integer> attrIndexmap) {
		int start=fs.getStart();
		int end=fs.getEnd();
		setPosFrom(start);
		setPosTo(end);
		setMatch(text.substring(start, end+1)); // text.substring(_from_, _to_) returns the substring from index "_from" to index "_to -1"!

		// The map must hold the upper-case keys MOD, QUANT, GRAN and RULE. No signal is read on
		// this path.
		mod = fs.getValue(attrIndexmap.get("MOD"));
		quant = fs.getValue(attrIndexmap.get("QUANT"));
		gran = fs.getValue(attrIndexmap.get("GRAN"));
		rule=fs.getValue(attrIndexmap.get("RULE"));
		
		type = "duration";
		subtype="duration";
		setTimeMLtype("DURATION");
		setTimex2Value();
		setTimex3Value();
		setemmValue();

	}
	/**
	 * The quantity goes between P and the unit letter, with X when it is unknown. For month, week
	 * and hour, null, empty and "-" all count as unknown; elsewhere only null does. Month 12
	 * collapses to P1Y and hour 24 to P1D, so gran hour gives PT3H for quant "3" but P1D for "24";
	 * any other quantity there must parse as an int. Granularities not listed leave timex3value as
	 * it was.
	 */
	private void setTimex3Value() {		
		if (gran.equalsIgnoreCase("century")) {
			timex3value = "P" + ((getquant() != null) ? getquant() : "X") + "CE";
		} else if (gran.equalsIgnoreCase("decade")) {
			timex3value = "P" + ((getquant() != null) ? getquant() : "X") + "DE";
		} else if (gran.equalsIgnoreCase("year")) {
			timex3value = "P" + ((getquant() != null) ? getquant() : "X") + "Y";
		} else if (gran.equalsIgnoreCase("month")) {
			if (((getquant()) != null) && !(getquant().equalsIgnoreCase("")) && !(getquant().equalsIgnoreCase("-"))) {
				if (Integer.parseInt(getquant()) == 12) timex3value = "P1Y";
				else timex3value = "P" + getquant() + "M";
			} else timex3value = "PXM";
		} else if (gran.equalsIgnoreCase("week")) {
			if (((getquant()) != null) && !(getquant().equalsIgnoreCase("")) && !(getquant().equalsIgnoreCase("-"))) {
				timex3value = "P" + getquant() + "W";
			} else timex3value = "PXW";
		} else if (gran.equalsIgnoreCase("day")) {
			timex3value = "P" + ((getquant() != null) ? getquant() : "X") + "D";
		} else if (gran.equalsIgnoreCase("hour")) {
			if (((getquant()) != null) && !(getquant().equalsIgnoreCase("")) && !(getquant().equalsIgnoreCase("-"))) {
				if (Integer.parseInt(getquant()) == 24) timex3value = "P1D";
				else timex3value = "PT" + getquant() + "H";
			} else timex3value = "PTXH";
		}
	}
	/**
	 * Uses the same mapping as setTimex3Value and adds minutes, which take a lower-case m to stay
	 * apart from months: quant "45" gives PT45m, "60" gives PT1H, and null, empty, "-" or
	 * "infinite" give PTXm.
	 */
	private void setemmValue() {
		
		if (gran.equalsIgnoreCase("century")) {
			emmValue = "P" + ((getquant() != null) ? getquant() : "X") + "CE";
		} else if (gran.equalsIgnoreCase("decade")) {
			emmValue = "P" + ((getquant() != null) ? getquant() : "X") + "DE";
		} else if (gran.equalsIgnoreCase("year")) {
			emmValue = "P" + ((getquant() != null) ? getquant() : "X") + "Y";
		} else if (gran.equalsIgnoreCase("month")) {
			if (((getquant()) != null) && !(getquant().equals("")) && !(getquant().equals("-"))) {
				if (Integer.parseInt(getquant()) == 12) emmValue = "P1Y";
				else emmValue = "P" + getquant() + "M";
			} else emmValue = "PXM";
		} else if (gran.equalsIgnoreCase("week")) {
			if (((getquant()) != null) && !(getquant().equals("")) && !(getquant().equals("-"))) {
				emmValue = "P" + getquant() + "W";
			} else emmValue = "PXW";
		} else if (gran.equalsIgnoreCase("day")) {
			emmValue = "P" + ((getquant() != null) ? getquant() : "X") + "D";
		} else if (gran.equalsIgnoreCase("hour")) {
			if (((getquant()) != null) && !(getquant().equals("")) && !(getquant().equals("-"))) {			
				if (Integer.parseInt(getquant()) == 24) emmValue = "P1D";
				else emmValue = "PT" + getquant() + "H";
			} else emmValue = "PTXH";
		}
		else if (gran.equalsIgnoreCase("minute")) {
			if (((getquant()) != null) && !(getquant().equalsIgnoreCase("")) && !(getquant().equalsIgnoreCase("-")) && !(getquant().equalsIgnoreCase("infinite"))){			
				if (Integer.parseInt(getquant()) == 60) emmValue = "PT1H";
				else emmValue = "PT" + getquant() + "m";
			} else emmValue = "PTXm";
		}
	}
	// type should be duration
	// the corresponding timex2 value should be of the kind P<GRAN-SYMBOL>, with GRAN-SYMBOL = CE (century), DE (decade), Y (year), M (month), W (week), D (day), H (hour)
	public void setTimex2Value () {
		// A missing quantity prints as "X", as in the other values; minute and unlisted
		// granularities leave value unchanged.
		String quantity = (getquant() != null) ? getquant() : "X";
		// Unlike the other two values, no quantity is collapsed and hours carry no T. So gran
		// month with quant "12" gives P12M here but P1Y in timex3value, and hour "3" gives P3H.
		if (gran.equalsIgnoreCase("century")) value="P"+quantity+"CE";
		else if (gran.equalsIgnoreCase("decade")) value="P"+quantity+"DE";			
		else if (gran.equalsIgnoreCase("year")) value="P"+quantity+"Y";			
		else if (gran.equalsIgnoreCase("month")) value="P"+quantity+"M";
		else if (gran.equalsIgnoreCase("week")) value="P"+quantity+"W";
		else if (gran.equalsIgnoreCase("day")) value="P"+quantity+"D";
		else if (gran.equalsIgnoreCase("hour")) value="P"+quantity+"H";
	}
	public void setFrontexSlots() {
		super.setFrontexSlots();
	}
	public String getquant() {
		return quant;
	}
	public void setquant(String quant) {
		this.quant = quant;
	}
	/**
	 * Returns the form computed by setemmValue in the constructor.
	 */
	public String getemmValue() {
			return emmValue;		
	}
}
