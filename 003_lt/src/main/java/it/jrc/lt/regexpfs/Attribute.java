/*
 * Holds an attribute name with the line and column where it begins; the name is stored as a new
 * String, and both string forms return it.
 */
package it.jrc.lt.regexpfs;

public class Attribute {
	private String name;
	private int beginLine;
	private int beginColumn;
	
	
	public void setName(String name) {
		this.name = (name != null) ? new String(name) : null;
	}

	public String getName() {
		return this.name;
	}

	public void setBeginLine(int line) {
		this.beginLine = line;
	}
	
	
	public void setBeginColumn(int column) {
		this.beginColumn = column;
	}
	
	
	public int getBeginLine() { return this.beginLine; }
	
	public int getBeginColumn() { return this.beginColumn; }
	
	
	public Attribute(Attribute other) {
		this.beginColumn = other.beginColumn;
		this.beginLine   = other.beginLine;
		this.name        = new String(other.name);
	}
	
	/**
	 * Line and column keep their default of 0 here.
	 */
	public Attribute() {
		this.name = null;
	}
	
	
	public String toString() {
		return this.name;
	}
	
	public String specialToString() {
		return this.name;
	}
	
} // End of Attribute
