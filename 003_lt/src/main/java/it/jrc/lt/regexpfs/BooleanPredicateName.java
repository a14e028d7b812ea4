/*
 * Holds a predicate name with the line and column where it begins; the name is stored as a copy or
 * null, and both string forms return it unchanged.
 */
package it.jrc.lt.regexpfs;

public class BooleanPredicateName {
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
	
	
	/**
	 * Goes through setName, so a null name in other is copied as null.
	 */
	public BooleanPredicateName(BooleanPredicateName other) {
		this.beginColumn = other.beginColumn;
		this.beginLine   = other.beginLine;
		setName(other.name);
	}
	
	public BooleanPredicateName() {
		this.name = null;
	}
	
	
	
	public String toString() {
		return this.name;
	}
	
	public String specialToString() {
		return this.name;
	}
}
