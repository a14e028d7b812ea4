package it.jrc.lt.core.component.gazetteer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represent attribute definition plus functionality for reading this
 * definition from and writing it to a stream.
 */
public final class Attributes
{
    /**
     * Array position is the index used by getAttribute(i) and isOpenClassAttribute(i), and it is
     * also the order written to and read from a stream.
     */
    private Attribute[] myAttributes;

    /**
     * Private default constructor.
     */
    private Attributes()
    {
        myAttributes = null;
    }

    private Attributes(ArrayList<Attribute> attributes)
    {
        int len = attributes.size();
        // Only the list's order is copied; the Attribute objects are shared with the caller.
        myAttributes = new Attribute[len];
        int i = 0;
        for (Attribute a : attributes)
        {
            myAttributes[i++] = a;
        }
    }
    
    private Attributes(Attribute[] attributes)
    {
        int len = attributes.length;
        myAttributes = new Attribute[len];
        // Shallow copy: the array is new, but the Attribute objects are the same as the caller's.
        System.arraycopy(attributes, 0, myAttributes, 0, len);
    }

    /**
     * This (copy) constructor creates a copy of the attribute structure.
     * However the individual attributes are shared.
     * 
     * @param attributes
     *            the attributes to copy
     */
    private Attributes(Attributes attributes)
    {
        int len = attributes.getNumberAttributes();
        myAttributes = new Attribute[len];

        for (int i = 0; i < len; ++i)
        {
            myAttributes[i] = attributes.getAttribute(i);
        }
    }

    /**
     * Returns true if the i-th attribute is an open-class attribute.
     * 
     * @param i
     *            the index of the attribute
     * @return true if the attribute is an open-class attribute
     */
    public boolean isOpenClassAttribute(int i)
    {
        // An out-of-range index gives false, so callers cannot tell a closed attribute from a
        // missing one.
        if (i >= 0 && i < myAttributes.length)
        {
            return myAttributes[i].isOpenClassAttribute();
        }
        else
        {
            return false;
        }
    }

    /**
     * Constructs an Attributes instance from given attributes.
     * 
     * @param attributes
     *            attributes to include in the structure
     * @return the newly created instance
     */
    public static Attributes createInstance(ArrayList<Attribute> attributes)
    {
        return new Attributes(attributes);
    }
    
    /**
     * Constructs an Attributes instance from given attributes.
     * 
     * @param attributes
     *            attributes to include in the structure
     * @return the newly created instance
     */
    public static Attributes createInstance(Attribute[] attributes)
    {
        return new Attributes(attributes);
    }

    /**
     * Creates a copy (the individual attributes are shared) of an
     * Attributes instance.
     * 
     * @param attributes
     *            the instance to copy
     * 
     * @return the newly created instance
     */
    public static Attributes createInstance(Attributes attributes)
    {
        return new Attributes(attributes);
    }

    /**
     * Gets an attribute definition on the index specified.
     * 
     * @param i
     *            index value
     * @return corresponding attribute definition or null (if the index is
     *         invalid)
     */
    public Attribute getAttribute(int i)
    {
        if (i >= 0 && i < myAttributes.length)
        {
            return myAttributes[i];
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the number of attributes in the given array.
     * 
     * @return the number of attributes
     */
    public int getNumberAttributes()
    {
        return myAttributes.length;
    }

    /**
     * Returns the number of open class attributes in the given array.
     * 
     * @return the number of open class attributes
     */
    public int getNumberOpenClassAttributes()
    {
    	int count = 0;
    	for (Attribute a : myAttributes)
    	{
    		// A null element, possible if the source list or array held one, throws
    		// NullPointerException here.
    		if (a.isOpenClassAttribute())
    		{
    			++count;
    		}
    	}
    	return count;
    }
    
    /**
     * Returns a Boolean true if the attribute identified by the attribute name
     * specified belongs to this structure, otherwise false is returned.
     * 
     * @param attrName
     *            name of attribute to check for
     * @return true or false
     */
    public boolean containsAttribute(String attrName)
    {
        for (Attribute attr : myAttributes)
        {
            // Match is exact and case-sensitive. A null attrName, or an attribute with a null
            // name, makes compareTo throw NullPointerException.
            if (attr.getName().compareTo(attrName) == 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes this Attributes instance to an output stream.
     * 
     * @param out
     *            stream to write to
     * @throws IOException
     *             if a problem occurs during stream manipulation
     * @see #readFromStream(DataInputStream)
     */
    public void writeToStream(DataOutputStream out) throws IOException
    {
        int len = myAttributes.length;
        // The count comes first so readFromStream knows how many Attribute records follow.
        out.writeInt(len);
        for (int i = 0; i < len; ++i)
        {
            myAttributes[i].writeToStream(out);
        }
    }
    
    /**
     * Reads an Attributes instance from an input stream.
     * 
     * @param in
     *            stream to read from
     * @return the Attributes instance read from the stream
     * @throws IOException
     *             if a problem occurs during stream manipulation
     * @see #writeToStream(DataOutputStream)
     */
    public static Attributes readFromStream(DataInputStream in) throws IOException
    {
        // This must read the count written by writeToStream. A negative count makes the array
        // allocation throw NegativeArraySizeException.
        int len = in.readInt();
        Attribute[] attributes = new Attribute[len];
        for (int i = 0; i < len; ++i)
        {
            attributes[i] = Attribute.readFromStream(in);
        }
        // createInstance copies the array once more; the Attribute objects are passed on
        // unchanged.
        return Attributes.createInstance(attributes);
    }

    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        for (Attribute a : myAttributes)
        {
            result.append(a.toString());
            result.append('\n');
        }
        return result.toString();
    }
}
