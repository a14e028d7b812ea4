package it.jrc.lt.core.component.gazetteer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import selritor.util.functions.DataStream;

/**
 * Instances of this class represent attributes, which consist of a name and a
 * set of values. If an attribute is marked as open-class then values are not
 * stored with an attribute but rather with gazetteer entries directly.
 */
public final class Attribute
{
    private final String name;
    private final String[] values;
    private final boolean isOpenClass;

    /**
     * Gets the name of this attribute.
     * 
     * @return the attribute's name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns true if this attribute is marked as open-class.
     * 
     * @return true if this is an open-class attribute
     */
    public boolean isOpenClassAttribute()
    {
        return isOpenClass;
    }

    /**
     * Private default constructor.
     */
    private Attribute()
    {
        // The fields are final and must be assigned here. An instance built this way has a null
        // values array, so numberOfValues, getValue and toString would throw NullPointerException.
        this.name = null;
        this.values = null;
        this.isOpenClass = false;
    }

    /**
     * Constructs an Attribute with an arbitrary set of values.
     * 
     * @param name
     *            the name the new attribute should receive
     * @param openClassAttribute
     *            true if this is an open-class attribute
     * @param values
     *            the values of the new attribute
     * 
     */
    private Attribute(String name, boolean openClassAttribute, ArrayList<String> values)
    {
        this.name = name;
        this.isOpenClass = openClassAttribute;
        // The list's contents go into a new array, so later changes to the caller's list do not
        // reach this attribute; a null list throws NullPointerException.
        this.values = new String[values.size()];
        int i = 0;
        for (String value : values)
        {
            this.values[i++] = value;
        }
    }

    /**
     * Constructs an Attribute with an arbitrary set of values.
     * 
     * @param name
     *            the name the new attribute should receive
     * @param openClassAttribute
     *            true if this is an open-class attribute
     * @param valArray
     *            an array of values to be stored with the new attribute
     */
    private Attribute(String name, boolean openClassAttribute, String[] valArray)
    {
        this.name = name;
        this.isOpenClass = openClassAttribute;
        final int len = valArray.length;
        this.values = new String[len];
        // Only the array is new; the String elements are the caller's.
        System.arraycopy(valArray, 0, values, 0, len);
    }

    /**
     * Copy constructor.
     * 
     * @param attribute
     *            the Attribute instance to copy
     */
    private Attribute(Attribute attribute)
    {
        this.name = attribute.name;
        this.isOpenClass = attribute.isOpenClass;
        final int len = attribute.values.length;
        this.values = new String[len];
        // The copy gets its own values array, so the two instances never share array storage.
        System.arraycopy(attribute.values, 0, values, 0, len);
    }

    /**
     * Creates an attribute instance encompassing the name specified and the
     * values specified.
     * 
     * @param name
     *            the name the new attribute should receive
     * @param openClassAttribute
     *            true if this is an open-class attribute
     * @param values
     *            a data structure containing values to be stored with the new
     *            attribute
     * @return the newly created instance
     */
    public static Attribute createInstance(String name, boolean openClassAttribute,
            ArrayList<String> values)
    {
        return new Attribute(name, openClassAttribute, values);
    }

    /**
     * Creates an attribute instance encompassing the name specified and the
     * values specified.
     * 
     * @param name
     *            the name the new attribute should receive
     * @param openClassAttribute
     *            true if this is an open-class attribute
     * @param values
     *            an array containing values to be stored with the new attribute
     * @return the newly created instance
     */
    public static Attribute createInstance(String name, boolean openClassAttribute,
            String[] values)
    {
        return new Attribute(name, openClassAttribute, values);
    }

    /**
     * Creates an attribute instance as a copy of an existing instance.
     * 
     * @param attribute
     *            the instance to copy
     * @return the newly created Attribute instance
     */
    public static Attribute createInstance(Attribute attribute)
    {
        return new Attribute(attribute);
    }

    /**
     * Writes this Attribute instance to an output stream.
     * 
     * @param out
     *            stream to write to
     * @throws IOException
     *             if a problem occurs during stream manipulation
     * @see #readFromStream(DataInputStream)
     */
    public void writeToStream(DataOutputStream out) throws IOException
    {
        DataStream.writeString(out, name);
        out.writeBoolean(isOpenClass);
        // Values follow only for closed attributes. readFromStream uses the boolean written just
        // before to decide whether an array follows, so the order name, flag, values must stay the
        // same on both sides.
        if (!isOpenClassAttribute())
        {
            DataStream.writeStringArray(out, values);
        }
    }

    /**
     * Reads an Attribute instance from an input stream.
     * 
     * @param in
     *            stream to read from
     * @return the Attribute read from the stream
     * @throws IOException
     *             if a problem occurs during stream manipulation
     * @see #writeToStream(DataOutputStream)
     */
    public static Attribute readFromStream(DataInputStream in) throws IOException
    {
        String name = DataStream.readString(in);
        boolean isOpenClass = in.readBoolean();
        // Open-class attributes have no values in the stream, so they come back with an empty
        // array rather than null; numberOfValues, getValue and toString all dereference values
        // without a null check.
        String[] values = !isOpenClass ? DataStream.readStringArray(in) : new String[0];
        return Attribute.createInstance(name, isOpenClass, values);
    }

    /**
     * Gets the number of values for this attribute (if it is not an open-class
     * attribute).
     * 
     * @return the number of values in the attribute
     */
    public int numberOfValues()
    {
        // For an open-class attribute read from a stream this is 0.
        return values.length;
    }

    /**
     * Returns the value stored at position i (i-th values). Note that if the
     * index is invalid, an empty string is returned.
     * 
     * @param i
     *            the index of the value
     * @return the i-th value
     */
    public String getValue(int i)
    {
        // Any index outside 0..length-1, including a negative one, yields "" instead of an
        // exception. For an open-class attribute read from a stream every index falls outside,
        // because values is empty.
        if (i >= 0 && i < values.length)
        {
            return values[i];
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns a string representation of this Attribute instance.
     * 
     * @return a textual representation of this instance
     */
    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append("Attribute: ");
        result.append(getName());
        result.append(" open-class: ");
        result.append(isOpenClassAttribute());
        result.append(" values: ");
        // Every value, including the last, is followed by a comma; values {a, b} give "values:
        // a,b,".
        for (String value : values)
        {
            result.append(value);
            result.append(',');
        }
        return result.toString();
    }
}
