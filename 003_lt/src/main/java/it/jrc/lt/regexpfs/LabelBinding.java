package it.jrc.lt.regexpfs;

/**
 * Binds the start (or the end) of a label of a rule to a character position in the text.
 */
public class LabelBinding
{
	/** true for the start of the label, false for its end */
	public boolean startOfLabel;
	private byte index;
	private int value;

	public static LabelBinding createInstance(boolean start, byte index, int charPos)
	{
		LabelBinding lB = new LabelBinding();
		lB.startOfLabel = start;
		lB.index = index;
		lB.value = charPos;
		return lB;
	}

	public byte getIndex()
	{
		return index;
	}

	public int getValue()
	{
		return value;
	}

	public LabelBinding()
	{
		// By default, the binding is the start of the label with index 0, at position 0.
		startOfLabel = true;
		index = 0;
		value = 0;
	}

	public LabelBinding(LabelBinding other)
	{
		this.startOfLabel = other.startOfLabel;
		this.index = other.index;
		this.value = other.value;
	}

	/**
	 * Two bindings are equal only when start or end, index and position all match.
	 */
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof LabelBinding)) return false;
		LabelBinding lB = (LabelBinding) o;
		return startOfLabel == lB.startOfLabel && index == lB.index && value == lB.value;
	}
}
