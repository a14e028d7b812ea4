package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.util.HashMap;

/**
 * This class is for TIMEX items of type "fuzzy time", e.g. "gli anni ottanta", "la metà degli anni ottanta".
 * In fact, an ambiguous relative time like "in passato" is considered as a Fuzzy_Timex.
 * 
 */
public class FuzzyTimexItem extends GenericTimexItem {

	String anchor_dir;
	String anchor_val;
 
	/**
	 * A missing gran becomes "decade", and dir maps "-" to BEFORE, "+" to AFTER and anything else,
	 * including null, to AS_OF.
	 */
	public FuzzyTimexItem(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text) {
		int start=fs.getStart();
		int end=fs.getEnd();
		setPosFrom(start);
		setPosTo(end);
		// The end offset is inclusive, so one is added for substring.
		setMatch(text.substring(start, end+1)); // text.substring(_from_, _to_) returns the substring from index "_from" to index "_to -1"!
		
		int numAttrValPairs = fs.getLen();
		//mapping
		for(int l=0;l<numAttrValPairs;l++) {
			String attributeName = myGInt.getAttributeName(intType, l);
			String value = fs.getValue(l);
			if (attributeName.equalsIgnoreCase("gran")) {
				if (value != null) gran=value;
				else gran = "decade";
				continue;
			}
			if (attributeName.equalsIgnoreCase("dir")) {
				if (value != null) {
					if(value.equalsIgnoreCase("-")) anchor_dir="BEFORE";
					else if (value.equalsIgnoreCase("+")) anchor_dir="AFTER";
					else anchor_dir="AS_OF";
				}
				else anchor_dir="AS_OF";
				continue;
			}
			if (attributeName.equalsIgnoreCase("ref_type")) {
				ref_type=value;
				continue;
			}
			if (attributeName.equalsIgnoreCase("rule")) {
				rule = value;
				continue;
			}
			if (attributeName.equalsIgnoreCase("signal")) {
				signal=value;
				continue;
			}
		}
		type="fuzzy_time";
		subtype="fuzzy_time";
	}
	
	/**
	 * Throws NullPointerException if any of the GRAN, DIR, REF_TYPE or RULE keys is missing from
	 * the map.
	 */
	public FuzzyTimexItem(InputFeatureStructure currentFs,
			GrammarInterpreter myGInt, int intType, String text,
			HashMap<String, Integer> attrIndexMap) {
		int start=currentFs.getStart();
		int end=currentFs.getEnd();
		setPosFrom(start);
		setPosTo(end);
		setMatch(text.substring(start, end+1)); // text.substring(_from_, _to_) returns the substring from index "_from" to index "_to -1"!
		type="fuzzy_time";
		subtype="fuzzy_time";

		String value = currentFs.getValue(attrIndexMap.get("GRAN"));
		if (value != null) gran=value;
		else gran = "decade";
		value = currentFs.getValue(attrIndexMap.get("DIR"));
		if (value != null) {
			if(value.equalsIgnoreCase("-")) anchor_dir="BEFORE";
			else if (value.equalsIgnoreCase("+")) anchor_dir="AFTER";
			else anchor_dir="AS_OF";
		}
		else anchor_dir="AS_OF";
		ref_type=currentFs.getValue(attrIndexMap.get("REF_TYPE"));
		rule = currentFs.getValue(attrIndexMap.get("RULE"));
	}

	/**
	 * setanchor_val reads anchor_timex, so the anchor must be assigned before it is called; a null
	 * gi throws there.
	 */
	protected void setFuzzyTimexItem(GenericTimexItem gi) {
		setTimex2Value();
		setTimex3Value();
		setemmValue();
		anchor_timex = gi;
		// Granularities below one (the dimension unit) are tagged TIME, others DATE. A gran
		// missing from dimensions unboxes null and throws.
		if (Timex3Extraction.dimensions.get(getgran()) < 1.0)
			setTimeMLtype("TIME");
		else
			setTimeMLtype("DATE");
		setanchor_val();	
	}
	public String getanchor_dir() {
		return anchor_dir;
	}
	public String getanchor_val() {
		return anchor_val;
	}
	public void setanchor_dir(String anchor_dir) {
		this.anchor_dir = anchor_dir;
	}
	//anchor_val is set when we are sure about the anchor timex
	public void setanchor_val() {
		// This copies the anchor's value at call time and does not follow later changes to the
		// anchor.
		anchor_val = anchor_timex.getTimex2Value();		
	}
	public void setFrontexSlots() {
		// Frontex slots are filled only for AS_OF; past and future references leave them unset.
		if (anchor_dir.equalsIgnoreCase("AS_OF")) {
			super.setFrontexSlots();
		}
	}
	
	// the value of the timex2value for this type of timexes can be PRESENT_REF, PAST_REF, FUTURE_REF
	// here we set the value for PRESENT_REF, PAST_REF and FUTURE_REF. 
	public void setTimex2Value () {
		if (anchor_dir.equalsIgnoreCase("BEFORE")) value = "PAST_REF";
		else if (anchor_dir.equalsIgnoreCase("AFTER")) value = "FUTURE_REF";
		else if (anchor_dir.equalsIgnoreCase("AS_OF")) value = "PRESENT_REF";
	}
	private void setTimex3Value() {
		if (anchor_dir.equalsIgnoreCase("BEFORE")) timex3value = "PAST_REF";
		else if (anchor_dir.equalsIgnoreCase("AFTER")) timex3value ="FUTURE_REF";
		else if (anchor_dir.equalsIgnoreCase("AS_OF")) timex3value="PRESENT_REF";
	}
	private void setemmValue() {
		if (anchor_dir.equalsIgnoreCase("BEFORE")) emmValue = "PAST_REF";
		else if (anchor_dir.equalsIgnoreCase("AFTER")) emmValue ="FUTURE_REF";
		else if (anchor_dir.equalsIgnoreCase("AS_OF")) emmValue="PRESENT_REF";
	}
	public String getemmValue() {
		return emmValue;
	}

}
