/*
 * Holds one named gazetteer attribute, either open-class or with a fixed list of allowed values.
 * Objects are built only through the static createInstance factories, and each one copies the
 * given values into a new array, so later changes to the caller's list or array do not reach the
 * object. writeToStream and readFromStream are a matched pair: they write and read the name, the
 * open-class flag, and then the values only for closed attributes.
 */
package it.jrc.lt.core.component.gazetteer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import selritor.util.functions.DataStream;

/**
 * Represents an attribute in a gazetteer entry. 
 * 
 * This class can describe both: open class attributes (without restrictions on possible
 * attribute values) or exhaustive attributes with a finite number of their values.
 * The values of open class attributes are not stored here.
 * @see Attributes
 * @see Type
 * @see Types
 * 
 */

public final class Attribute {

	private final String name;
	private final String[] values;
	private final boolean isOpenClass;
	
	
	public String getName(){
		return name;
	}
	
	
	
	public boolean isOpenClassAttribute(){
		return isOpenClass;
	}
	
	

	private Attribute() {
		name = null;
		values = null;
		isOpenClass = false;
	}

	private Attribute(String name, boolean openClassAttribute, ArrayList<String> valueSet) {

		this.name = name;
		isOpenClass = openClassAttribute;
		values = new String[valueSet.size()];
		int i = 0;
		// Values keep the list's iteration order, so index i in getValue matches position i in the
		// source list.
		for (String s: valueSet)
			values[i++] = s;
	}
	
	
	private Attribute(String name, boolean openClassAttribute, String[] valueSet) {

		this.name = name;
		isOpenClass = openClassAttribute;
		int len = valueSet.length;
		values = new String[len];
		System.arraycopy(valueSet, 0, values, 0, len);
	}

	private Attribute(Attribute attribute) {
		name = attribute.name;
		isOpenClass = attribute.isOpenClass;
		int len = attribute.values.length;
		values = new String[len];
		// A fresh array is built so that the copy and the source never share one values array.
		System.arraycopy(attribute.values, 0, values, 0, len);
	}


	
	public static Attribute createInstance(String name, boolean openClassAttribute, 
			ArrayList<String> valueSet)
	{
		return new Attribute(name, openClassAttribute, valueSet);
	}


	public static Attribute createInstance(String name, boolean openClassAttribute, 
			String[] valueSet)
	{
		return new Attribute(name, openClassAttribute, valueSet);
	}

	
	public static Attribute createInstance(Attribute attribute)
	{
		return new Attribute(attribute);
	}



	/**
	 * Write this Attribute object to the DataOutputStream <it>d</it>
	 */

	public void writeToStream(DataOutputStream d) throws IOException {

		DataStream.writeString(d, name);

		d.writeBoolean(isOpenClass);

		// Values of an open-class attribute are never written, so after a round trip through the
		// stream any values it held are gone.
		if (!isOpenClassAttribute())
		{
			DataStream.writeStringArray(d, values);
		}
	}

	public static Attribute readFromStream(DataInputStream d) throws IOException {
		String name = DataStream.readString(d);
		boolean isOpenClass = d.readBoolean();
		// An open-class attribute is read back with an empty array instead of null, so
		// numberOfValues returns 0 and toString lists no values.
		String[] values = !isOpenClass ? 
				DataStream.readStringArray(d) 
				: new String[0] ;
		return createInstance(name, isOpenClass, values);		
	}

	public int numberOfValues() {
		return values.length;
	}

	public String getValue(int i) {
		
		// An out-of-range index gives the empty string instead of throwing, so callers cannot tell
		// it apart from a stored empty value.
		if (i < 0 || i >= values.length)
			return "";

		return values[i];
	}
	
	
	@Override
	public String toString(){
	
		StringBuffer result = new StringBuffer();
		
		result.append("Attribute: ");
		result.append(getName());
		result.append(" open-class: ");
		result.append(isOpenClassAttribute());
		result.append(" values: ");
		
		// Every value, including the last, is followed by a comma: values {a, b} produce "values:
		// a,b,".
		for (String s: values){
			result.append(s);
			result.append(',');
		}
		
		return result.toString();
	}

}
