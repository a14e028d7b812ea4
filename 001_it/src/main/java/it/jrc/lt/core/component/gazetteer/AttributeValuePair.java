package it.jrc.lt.core.component.gazetteer;

/**
 * Used for representing attribute and its value in gazetteer entries.
 * 
 */

public final class AttributeValuePair {

	private final Attribute myAttribute;
	private final String myValue;

	public Attribute getAttribute() {
		return myAttribute;
	}

	public String getAttributeName() {
		return myAttribute.getName();
	}

	public String getValue() {
		return myValue;
	}

	private AttributeValuePair() {
		myAttribute = null;
		myValue = null;
	}
	
	/**
	 * Keeps the given references as they are. A null attribute makes getAttributeName throw
	 * NullPointerException.
	 */
	private AttributeValuePair(Attribute attribute, String value) {
		
		myAttribute = attribute;
		myValue = value;
	}

	/**
	 * Implements creation of the AttributeValuePair class.
	 * */
	
	public static AttributeValuePair createInstance(
			Attribute attribute, String value)
	{
		return new AttributeValuePair(attribute, value);
	}
}
