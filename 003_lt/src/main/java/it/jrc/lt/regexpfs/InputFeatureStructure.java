package it.jrc.lt.regexpfs;

/**
 * One annotation of the text, as produced by a module or by a grammar rule: a type, the
 * character span start..end (end inclusive), the attribute values of the type (indexed as the
 * type declares its attributes, null for no value), the rule that produced it and the end of the
 * whole match of that rule.
 */
public class InputFeatureStructure
{
	/**
	 * Marks a position, end of match or rule id that has not been set; toString leaves out an
	 * unbound rule.
	 */
	public static final int UNBOUND = -1;

	private short type;
	private int start;
	private int end;
	private int endPosition;
	private int ruleID;
	private String[] value;

	public InputFeatureStructure()
	{
		// -1 stands for no type yet.
		type = -1;
		start = UNBOUND;
		end = UNBOUND;
		endPosition = UNBOUND;
		ruleID = UNBOUND;
		// An empty array rather than null, so getLen, getValue, hasEqualContent and toString work
		// before attributes are set.
		value = new String[0];
	}

	public InputFeatureStructure(InputFeatureStructure fs)
	{
		type = fs.type;
		start = fs.start;
		end = fs.end;
		endPosition = fs.endPosition;
		ruleID = fs.ruleID;
		// The array is cloned, so setAttribute on the copy leaves the original's values unchanged.
		value = fs.value.clone();
	}

	public int getStart()
	{
		return start;
	}

	/** @return the position of the last character of the structure */
	public int getEnd()
	{
		return end;
	}

	public void setPosition(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	/** @return the position of the last character of the match that produced the structure */
	public int getEndPosition()
	{
		return endPosition;
	}

	public void setEndPosition(int endPosition)
	{
		this.endPosition = endPosition;
	}

	/** @return the number of characters from the start to the end of the structure */
	public int getLenOfMatch()
	{
		// End is inclusive: start 3 and end 5 give 3.
		return end - start + 1;
	}

	public short getType()
	{
		return type;
	}

	public void setType(short type)
	{
		this.type = type;
	}

	public int getRuleID()
	{
		return ruleID;
	}

	public void setRuleID(int ruleID)
	{
		this.ruleID = ruleID;
	}

	/** @return the number of attributes */
	public byte getLen()
	{
		// The count must stay below 128 to fit the byte result.
		return (byte) value.length;
	}

	/** Makes room for len attributes, all without value. */
	public void initializeAttributes(byte len)
	{
		value = new String[len];
	}

	public void setAttributes(byte len, String[] values)
	{
		// Entries of values beyond len are dropped; if values is shorter, the remaining attributes
		// stay null.
		value = new String[len];
		for (int i = 0; i < len && i < values.length; i++)
			value[i] = values[i];
	}

	public void setAttribute(int i, String val)
	{
		// Unlike getValue, there is no range check: i must be from 0 to getLen() - 1.
		value[i] = val;
	}

	/** @return the value of the i-th attribute, null if it has none or i is out of range */
	public String getValue(int i)
	{
		return i >= 0 && i < value.length ? value[i] : null;
	}

	/** @return true if both have the same type and the same attribute values */
	public boolean hasEqualContent(InputFeatureStructure fs)
	{
		// Positions, end of match and rule id are not compared.
		if (type != fs.type || value.length != fs.value.length)
			return false;
		for (int i = 0; i < value.length; i++)
			if (value[i] == null ? fs.value[i] != null : !value[i].equals(fs.value[i]))
				return false;
		return true;
	}

	/** @return true if both span the same characters */
	public boolean matchesTheSameRegion(InputFeatureStructure fs)
	{
		return start == fs.start && end == fs.end;
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(start).append(' ').append(end).append(" type: ").append(type);
		if (ruleID != UNBOUND)
			out.append(" rule: ").append(ruleID);
		for (int i = 0; i < value.length; i++)
		{
			out.append(' ').append(i).append(':');
			if (value[i] != null)
				out.append(value[i]);
		}
		return out.toString();
	}
}
