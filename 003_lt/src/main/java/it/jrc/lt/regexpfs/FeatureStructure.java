/*
 * Represents a feature structure as a type and an array of attribute-value pairs, each copied
 * through its copy constructor when set and when the whole structure is copied. Pairs can be set
 * from a list or from an array. The two string forms print the type followed by the pairs,
 * differing in the separator and in how each pair prints.
 */
package it.jrc.lt.regexpfs;

import java.util.ArrayList;

/**
 * This class is used to represent and handle feature structures
 * in both cases when they are parts of declarations and instances
 *
 */

public class FeatureStructure {
	private Type type;
	private AttributeValuePair[] avp;
	
	
	public int getNumberAVPairs() {
		return (this.avp != null) ? this.avp.length : 0;
	}
	
	
	public void setType(Type type) {
		this.type = (type != null) ? new Type(type) : null;
	}
	
	public Type getType() {
		return this.type;
	}
	
	
	
	/**
	 * The list must be non-null and hold no null pairs, since every element goes through the copy
	 * constructor.
	 */
	public void setAttributeValues(ArrayList<AttributeValuePair> list) {
		int len = list.size();
		this.avp = new AttributeValuePair[len];
		for (int i = 0; i < len; i++) {
			this.avp[i] = new AttributeValuePair(list.get(i));
		}
	}

	
	
	public void setAttributeValues(AttributeValuePair[] values) {
		int len = values.length;
		this.avp = new AttributeValuePair[len];
		for (int i = 0; i < len; i++) {
			// Null entries stay null in the copy, keeping positions aligned with the input.
			this.avp[i] = (values[i] != null) ? new AttributeValuePair(values[i]) : null;
		}
	}
	
	public AttributeValuePair[] getAVPairs() {
		return this.avp;
	}
	
	/**
	 * Returns null for an index outside the array; the pairs must have been set first.
	 */
	public AttributeValuePair getAVPair(int i) {
		return (i >= 0 && i < avp.length) ? avp[i] : null;
	}
	

	public FeatureStructure() {
		this.avp  = null;
		this.type = null;
	}
	
	public FeatureStructure(FeatureStructure other) {
		this.type = (other.type != null) ? new Type(other.type) : null;
		// A source without pairs gets an empty array, so getNumberAVPairs gives 0 and getAVPair
		// returns null rather than failing.
		int len   = (other.avp != null) ? other.avp.length : 0;
		this.avp  = new AttributeValuePair[len];
		for (int i = 0; i < len; i++) {
			this.avp[i] = (other.avp[i] != null) ? new AttributeValuePair(other.avp[i]) : null;
		}
	}
	
	
	/**
	 * Prints the type, then " & [", the pairs joined by commas, and "]", so two pairs print as T &
	 * [p1,p2], with each p taken from the pair's toString.
	 */
	public String toString() {
		StringBuffer out = new StringBuffer();
		out.append(type.toString());
		int len = this.avp.length;
		out.append(" & [");
			for (int i = 0; i < len; i++) {
				out.append(this.avp[i].toString());
				if (i < len - 1) {out.append(",");}
			}
		out.append("]");
		
		return out.toString();
	}
	
	public String specialToString() {
		StringBuffer out = new StringBuffer();
		out.append(type.toString());
		int len = this.avp.length;
		// Same layout, but with ":[" after the type and each pair's specialToString; the type
		// still uses toString.
		out.append(":[");
			for (int i = 0; i < len; i++) {
				out.append(this.avp[i].specialToString());
				if (i < len - 1) {out.append(",");}
			}
		out.append("]");
		
		return out.toString();
	}
} 	   // End of FeatureStructure
