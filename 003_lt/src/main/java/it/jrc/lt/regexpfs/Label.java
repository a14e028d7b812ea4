/*
 * A mutable record filled through its setters; the copy constructor copies the position and the
 * name into a separate Label.
 */
package it.jrc.lt.regexpfs;

/**
 * A label name with its line and column in the rule file.
 */
public class Label
{
	private String name;
	private int beginLine;
	private int beginColumn;

	public void setName(String name)
	{
		// Stores a new String equal to the given one; null stays null.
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

	public Label(Label other)
	{
		this.beginColumn = other.beginColumn;
		this.beginLine = other.beginLine;
		this.setName(other.name);
	}

	public Label()
	{
		// Line and column keep Java's default of 0, and toString returns null until a name is set.
		this.name = null;
	}

	public String toString()
	{
		return this.name;
	}
}
