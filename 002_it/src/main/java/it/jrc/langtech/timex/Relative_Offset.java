package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.util.HashMap;

/**
 * The grammar structure of a relative offset timex such as "next Monday", "last March" or "this
 * summer": a named value (a day of week, a month, a season) of some granularity, taken before
 * ("-"), after ("+") or within ("no") the unit of the missing granularity that holds the
 * reference. It can be built either from the attribute names of the grammar or from an attribute
 * index map.
 */
public class Relative_Offset extends GenericTimexFS {

	private String op;
	private String value;
	private String mis_gran;

	public Relative_Offset(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text) {
		int l, numAttrValPairs = fs.getLen();
		for (l = 0; l < numAttrValPairs; l++) {
			String attributeName = myGInt.getAttributeName(intType, l);
			// The local value shadows the field, which is why the field is set through this.value.
			String value = fs.getValue(l);
			// Names match in any case. Unknown attributes are skipped, and a repeated name keeps
			// its last value.
			if (attributeName.equalsIgnoreCase("dir")) {
				this.op = value;
			} else if (attributeName.equalsIgnoreCase("value")) {
				this.value = value;
			} else if (attributeName.equalsIgnoreCase("mis_gran")) {
				this.mis_gran = value;
			} else if (attributeName.equalsIgnoreCase("gran")) {
				this.gran = value;
			} else if (attributeName.equalsIgnoreCase("ref_type")) {
				this.ref_type = value;
			} else if (attributeName.equalsIgnoreCase("mod")) {
				this.mod = value;
			}
		}
		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		this.setMatch(text.substring(fs.getStart(), fs.getEnd() + 1));
	}

	public Relative_Offset(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text,
			HashMap<String, Integer> attrIndexMap) {
		// All six attributes are read by their upper-case keys; unlike Offset, there is no
		// time_of_day.
		this.op = fs.getValue(attrIndexMap.get("DIR"));
		this.value = fs.getValue(attrIndexMap.get("VALUE"));
		this.mis_gran = fs.getValue(attrIndexMap.get("MIS_GRAN"));
		this.gran = fs.getValue(attrIndexMap.get("GRAN"));
		this.ref_type = fs.getValue(attrIndexMap.get("REF_TYPE"));
		this.mod = fs.getValue(attrIndexMap.get("MOD"));
		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		// getEnd is inclusive, hence the + 1.
		this.setMatch(text.substring(fs.getStart(), fs.getEnd() + 1));
	}

	/**
	 * @return "-" (before the reference), "+" (after it), or "no" (within the reference's unit)
	 */
	public String getop() {
		return op;
	}

	/**
	 * @return the named value: a day of week, a month or a season
	 */
	public String getvalue() {
		return value;
	}

	/**
	 * @return the granularity the reference supplies (week, year, ...)
	 */
	public String getmis_gran() {
		return mis_gran;
	}
}
