/*
 * Pairs an attribute with a value, storing copies made by their copy constructors, so a pair never
 * shares them with the objects passed in.
 */
package it.jrc.lt.regexpfs;

/**
 * This class will be used to represent attribute value pairs of the form
 * <name> : <value>
 *
 */

public class AttributeValuePair {
	private Attribute attribute;
	private Value value;
	
	public void setAttribute(Attribute newAttribute) {
		this.attribute = (newAttribute != null) ? new Attribute(newAttribute) : null;
	}
	
	public void setValue(Value newValue) {
		this.value = (newValue != null) ? new Value(newValue) : null;
	}
	
	public Attribute getAttribute() {
		return this.attribute;
	}

	public Value getValue() {
		return this.value;
	}
	
	
	public AttributeValuePair() {
		this.attribute = null;
		this.value     = null;
	}
	
	public AttributeValuePair(AttributeValuePair other) {
		setAttribute(other.attribute);
		setValue(other.value);
	}
	
	/**
	 * Prints attribute:value only when both parts are set; with either part missing, for example a
	 * null attribute and a set value, the pair prints as "*".
	 */
	public String toString() {
		if (attribute != null && value != null) {
			return attribute.toString() + ":" + value.toString();
		}
		return "*";
	}
	
	public String specialToString() {
		if (attribute != null && value != null) {
			return attribute.specialToString() + ":" + value.specialToString();
		}
		return "*";
	}
	
    
} // End of AttributeValuePair
