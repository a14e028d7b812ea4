package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.util.HashMap;

/**
 * The grammar structure of an offset timex such as "three days ago" or "in two weeks": a
 * quantity of some granularity counted forwards ("+") or backwards ("-") from a reference.
 * It can be built either from the attribute names of the grammar or from an attribute index map.
 */
public class Offset extends GenericTimexFS {

	private String op;
	private String quant;

	public Offset(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text) {
		int l, numAttrValPairs = fs.getLen();
		for (l = 0; l < numAttrValPairs; l++) {
			String attributeName = myGInt.getAttributeName(intType, l);
			String value = fs.getValue(l);
			// Names match in any case. Attributes other than these six are ignored, and a repeated
			// name keeps its last value.
			if (attributeName.equalsIgnoreCase("dir")) {
				this.op = value;
			} else if (attributeName.equalsIgnoreCase("quant")) {
				this.quant = value;
			} else if (attributeName.equalsIgnoreCase("gran")) {
				this.gran = value;
			} else if (attributeName.equalsIgnoreCase("ref_type")) {
				this.ref_type = value;
			} else if (attributeName.equalsIgnoreCase("mod")) {
				this.mod = value;
			} else if (attributeName.equalsIgnoreCase("time_of_day")) {
				this.time_of_day = value;
			}
		}
		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		// text is the whole text the grammar ran on; fs ends are inclusive, hence the + 1.
		this.setMatch(text.substring(fs.getStart(), fs.getEnd() + 1));
	}

	public Offset(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text,
			HashMap<String, Integer> attrIndexMap) {
		// Unlike the name-based constructor, this one reads all six attributes by their upper-case
		// keys, whatever the grammar type holds.
		this.op = fs.getValue(attrIndexMap.get("DIR"));
		this.quant = fs.getValue(attrIndexMap.get("QUANT"));
		this.gran = fs.getValue(attrIndexMap.get("GRAN"));
		this.ref_type = fs.getValue(attrIndexMap.get("REF_TYPE"));
		this.mod = fs.getValue(attrIndexMap.get("MOD"));
		this.time_of_day = fs.getValue(attrIndexMap.get("TIME_OF_DAY"));
		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		this.setMatch(text.substring(fs.getStart(), fs.getEnd() + 1));
	}

	/**
	 * @return the direction of the offset: "+" (after the reference) or "-" (before it)
	 */
	public String getop() {
		return op;
	}

	/**
	 * @return the number of units of the granularity
	 */
	public String getquant() {
		return quant;
	}
}
