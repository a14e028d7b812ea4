package it.jrc.lt.regexpfs;

/**
 * Alternative feature structures that start at the same position of the text.
 */
public class InputFeatureStructureDisjunction
{
	private InputFeatureStructure[] structures;

	public InputFeatureStructureDisjunction()
	{
		structures = new InputFeatureStructure[0];
	}

	public InputFeatureStructureDisjunction(InputFeatureStructureDisjunction other)
	{
		int len = other.structures.length;
		structures = new InputFeatureStructure[len];
		for (int i = 0; i < len; i++)
			structures[i] = new InputFeatureStructure(other.structures[i]);
	}

	/**
	 * Takes the items of the list into a new disjunction; the list itself can be reused after.
	 */
	public static InputFeatureStructureDisjunction createNewInputFSD(InputFSArrayList list)
	{
		InputFeatureStructureDisjunction d = new InputFeatureStructureDisjunction();
		d.setFeatureStructures(list);
		return d;
	}

	public void setFeatureStructures(InputFSArrayList list)
	{
		int len = list.size();
		structures = new InputFeatureStructure[len];
		for (int i = 0; i < len; i++)
			structures[i] = list.get(i);
	}

	public int getLen()
	{
		return structures.length;
	}

	public InputFeatureStructure getFeatureStructure(int i)
	{
		// There is no range check: i must be from 0 to getLen() - 1.
		return structures[i];
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append("{\n");
		for (int i = 0; i < structures.length; i++)
			out.append("  ").append(structures[i].toString()).append('\n');
		out.append("}\n");
		return out.toString();
	}
}
