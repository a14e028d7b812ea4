/*
 * Holds an operator name with the line and column where it begins; the name is stored as a fresh
 * String, and the no-argument constructor leaves both positions at 0.
 */
package it.jrc.lt.regexpfs;

public class FunctionalOperatorName
{
	private String name;
	private int beginLine;
	private int beginColumn;

	public void setName(String name)
	{
		this.name = name != null ? new String(name) : null;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setBeginLine(int i)
	{
		beginLine = i;
	}
	
	public void setBeginColumn(int i)
	{
		beginColumn = i;
	}

	public int getBeginLine()
	{
		return beginLine;
	}
	
	public int getBeginColumn()
	{
		return beginColumn;
	}
	
	public FunctionalOperatorName(final FunctionalOperatorName other)
	{
		beginColumn = other.beginColumn;
		beginLine = other.beginLine;
		setName(other.name);
	}

	public FunctionalOperatorName()
	{
		this.name = null;
	}		

	public String toString()
	{
		return name;
	}

	/**
	 * Returns the same text as toString.
	 */
	public String specialToString()
	{
		return name;
	}	
}
