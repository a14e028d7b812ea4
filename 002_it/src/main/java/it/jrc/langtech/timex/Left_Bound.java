package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.util.HashMap;

/**
 * The grammar structure of the left bound of a range such as "12" in "12 to 15 March": a bare
 * value that takes the rest of its date from the right bound. It can be built either from the
 * attribute names of the grammar or from an attribute index map.
 */
public class Left_Bound extends GenericTimexFS {

	private String value;

	public Left_Bound(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text) {
		int l, numAttrValPairs = fs.getLen();
		for (l = 0; l < numAttrValPairs; l++) {
			String attributeName = myGInt.getAttributeName(intType, l);
			String value = fs.getValue(l);
			// Names are compared ignoring case; other attributes are skipped, and if the name
			// occurs more than once the last value wins.
			if (attributeName.equalsIgnoreCase("value")) {
				this.value = value;
			}
		}
		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		// getEnd is inclusive, hence the + 1.
		this.setMatch(text.substring(fs.getStart(), fs.getEnd() + 1));
	}

	public Left_Bound(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text,
			HashMap<String, Integer> attrIndexMap) {
		// Keys are looked up in upper case, unlike the case-blind names of the other constructor.
		this.value = fs.getValue(attrIndexMap.get("VALUE"));
		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		this.setMatch(text.substring(fs.getStart(), fs.getEnd() + 1));
	}

	/**
	 * @return the value of the bound, a number in the granularity of the right bound
	 */
	public String getvalue() {
		return value;
	}
}
