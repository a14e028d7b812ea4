package it.jrc.lt.regexpfs;

import java.util.Comparator;

/**
 * Orders feature structures by the end of their match, largest first; then by start position,
 * end, type and attribute values, so equal starts and identical structures stay together.
 */
public class InputFeatureStructureComparator implements Comparator<InputFeatureStructure>
{
	/**
	 * The comparator has no state, so one instance serves every caller.
	 */
	private static final InputFeatureStructureComparator instance = new InputFeatureStructureComparator();

	public static InputFeatureStructureComparator getInstance()
	{
		return instance;
	}

	public int compare(InputFeatureStructure a, InputFeatureStructure b)
	{
		// The larger endPosition comes first: a structure ending at 10 sorts before one ending at
		// 7.
		if (a.getEndPosition() != b.getEndPosition())
			return a.getEndPosition() > b.getEndPosition() ? -1 : 1;
		if (a.getStart() != b.getStart())
			return a.getStart() < b.getStart() ? -1 : 1;
		return compareContent(a, b);
	}

	/** compares end, type and attribute values (null first) */
	static int compareContent(InputFeatureStructure a, InputFeatureStructure b)
	{
		// Start, end of match and rule id are left to the caller, so structures that differ only
		// in those compare as 0.
		if (a.getEnd() != b.getEnd())
			return a.getEnd() < b.getEnd() ? -1 : 1;
		if (a.getType() != b.getType())
			return a.getType() < b.getType() ? -1 : 1;
		if (a.getLen() != b.getLen())
			return a.getLen() < b.getLen() ? -1 : 1;
		int len = a.getLen();
		for (int i = 0; i < len; i++)
		{
			String va = a.getValue(i);
			String vb = b.getValue(i);
			if (va == null ? vb == null : va.equals(vb))
				continue;
			// A missing value sorts before any string.
			if (va == null)
				return -1;
			if (vb == null)
				return 1;
			return va.compareTo(vb);
		}
		return 0;
	}
}
