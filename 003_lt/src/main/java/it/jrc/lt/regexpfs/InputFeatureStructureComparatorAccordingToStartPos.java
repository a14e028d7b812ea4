package it.jrc.lt.regexpfs;

import java.util.Comparator;

/**
 * Orders feature structures by start position; equal starts by end, type and attribute values,
 * so identical structures end up next to each other.
 */
public class InputFeatureStructureComparatorAccordingToStartPos implements Comparator<InputFeatureStructure>
{
	private static final InputFeatureStructureComparatorAccordingToStartPos instance =
		new InputFeatureStructureComparatorAccordingToStartPos();

	public static InputFeatureStructureComparatorAccordingToStartPos getInstance()
	{
		return instance;
	}

	public int compare(InputFeatureStructure a, InputFeatureStructure b)
	{
		if (a.getStart() != b.getStart())
			return a.getStart() < b.getStart() ? -1 : 1;
		// Structures that differ only in end of match or rule id compare as 0 and can end up in
		// either order.
		return InputFeatureStructureComparator.compareContent(a, b);
	}
}
