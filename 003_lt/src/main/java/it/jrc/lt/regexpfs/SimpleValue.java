/*
 * Holds a value name together with the line and column where it starts, copying the name string on
 * every set; toString and specialToString both return the name, which is null until set.
 */
package it.jrc.lt.regexpfs;

public class SimpleValue
{
	/**
	 * field that contains the value of the component
	 */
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

	public void setBeginLine(int line)
	{
		this.beginLine = line;
	}

	public void setBeginColumn(int column)
	{
		this.beginColumn = column;
	}

	public int getBeginLine()
	{
		return this.beginLine;
	}

	public int getBeginColumn()
	{
		return this.beginColumn;
	}

	/**
	 * Copies the position fields directly and the name through setName, so a null name stays null.
	 */
	public SimpleValue(SimpleValue other)
	{
		this.beginColumn = other.beginColumn;
		this.beginLine = other.beginLine;
		this.setName(other.name);
	}

	public SimpleValue()
	{
		this.name = null;
	}

	public String toString()
	{
		return this.name;
	}

  public String specialToString()
  {
    return this.name;
  }
}
