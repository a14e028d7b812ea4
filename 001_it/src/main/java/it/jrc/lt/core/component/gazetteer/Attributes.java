package it.jrc.lt.core.component.gazetteer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This is the array of attributes in a gazetteer entry. 
 * This implementation is based on the array.
 * <p>
 * Attributes are assumed to be attached to an entity (a gazetteer entry).
 * </p>
 * 
 * @see Attribute
 */

public final class Attributes {
	
	private Attribute[] myAttributes;

	private Attributes() {
		myAttributes = null;
	}



	/**
	 * Copies the list order into a new array. The Attribute objects themselves are shared, not
	 * copied.
	 */
	private Attributes(ArrayList<Attribute> attributes) 
	{
		int len = attributes.size();
		myAttributes = new Attribute[len];
		int i = 0;
		for (Attribute a: attributes)
			myAttributes[i++] = a;
	}


	private Attributes(Attribute[] attributes) {
		int len = attributes.length;
		myAttributes = new Attribute[len];
		System.arraycopy(attributes, 0, myAttributes, 0, len);
	}

	/**
	 * Builds a new array holding the same Attribute objects as the source.
	 */
	private Attributes(Attributes attributes) {
		int len = attributes.getNumberAttributes();
		myAttributes = new Attribute[len];
		for (int i = 0; i < len; ++i) {
			myAttributes[i] = attributes.getAttribute(i);
		}
	}
	
	
	public boolean isOpenClassAttribute(int i)
	{
		// An out-of-range index answers false, just as getAttribute answers null.
		if (i < 0 || i >= myAttributes.length)
			return false;

		return myAttributes[i].isOpenClassAttribute();
	}

	/**
	 * Implements creation of the Attributes class.
	 * */
	
	public static Attributes createInstance(ArrayList<Attribute> attributes)
	{
		return new Attributes(attributes);
	}

	/**
	 * Implements creation of the Attributes class.
	 * */

	public static Attributes createInstance(Attribute[] attributes)
	{
		return new Attributes(attributes);
	}
	
	/**
	 * Implements creation of the Attributes class.
	 * */
	
	public static Attributes createInstance(Attributes attributes)
	{
		return new Attributes(attributes);
	}

	

	public Attribute getAttribute(int i) {
		if (i < 0 || i >= myAttributes.length)
			return null;

		return myAttributes[i];
	}


	public int getNumberAttributes()
	{
		return myAttributes.length;
	}
	
	
	public  int getNumberOpenClassAttributes(){
		int count = 0;
		for (Attribute a: myAttributes){
			if (a.isOpenClassAttribute())
				++count;
		}
		return count;
	}

	/**
	 * Returns true, when attributes with this name exists.
	 * 
	 */
	

	public boolean containsAttribute(String name) {
		for (Attribute attr : myAttributes) {
			// Exact, case-sensitive name match by linear scan.
			if (attr.getName().compareTo(name) == 0)
				return true;
		}

		return false;
	}

	/**
	 * Write this object to the DataOutputStream <it>d</it>
	 */
	public void writeToStream(DataOutputStream d) throws IOException {
		// Layout is the attribute count as an int, then each Attribute in index order.
		// readFromStream reads the same order.
		int len = myAttributes.length;
		d.writeInt(len);
		for (int i = 0; i < len; ++i) {
			myAttributes[i].writeToStream(d);
		}
	}

	public static Attributes readFromStream(DataInputStream d) throws IOException {
		// The count comes from the stream, so a negative value throws NegativeArraySizeException.
		int len = d.readInt();
		Attribute[] attributes = new Attribute[len];
		for (int i = 0; i < len; ++i) {
			attributes[i] = Attribute.readFromStream(d);
		}
		return createInstance(attributes);
	}
	
	
	@Override
	public String toString(){
		
		StringBuffer result = new StringBuffer();
		for (Attribute a: myAttributes){
			result.append(a.toString());
			result.append('\n');
		}
		
		return result.toString();
	}
}
