package it.jrc.lt.core.component.gazetteer;

/**
 * Instances of this class represent type definitions. A type consists of a name
 * and a list of names of attributes that express categories this type falls
 * within.
 */
public class Type
{
    private final String name;
    /**
     * Attribute names in declaration order. Only Types.createFromFile rejects duplicates; the
     * factory methods accept them.
     */
    private final String[] attributes;

    /**
     * Gets the name of this type definition instance.
     * 
     * @return the name of this type instance.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets array of attribute names.
     * 
     * @return names of attributes
     */
    public String[] getAttributes()
    {
        // This is the internal array itself, not a copy, so a caller that changes it changes this
        // type.
        return attributes;
    }

    /**
     * Private default constructor.
     */
    private Type()
    {
        // An instance built here has a null attributes array, so containsAttribute and toString
        // would throw.
        this.name = null;
        this.attributes = null;
    }

    /**
     * Private constructor creating a type definition instance conforming to the
     * parameters specified.
     * 
     * @param name
     *            name of the type
     * @param attributes
     *            array of attributes describing the categories this type falls
     *            within
     */
    private Type(String name, String[] attributes)
    {
        this.name = name;
        int size = attributes.length;
        // Element-by-element copy, so later changes to the caller's array do not reach this type;
        // a null array throws NullPointerException.
        this.attributes = new String[size];
        for (int i = 0; i < size; i++)
        {
            this.attributes[i] = attributes[i];
        }
    }

    /**
     * Private constructor creating a type definition instance conforming to the
     * parameters specified.
     * 
     * @param name
     *            name of the type instance
     * @param attributes
     *            structure describing the attributes the type is assigned to
     */
    private Type(String name, Attributes attributes)
    {
        this.name = name;
        int size = attributes.getNumberAttributes();
        this.attributes = new String[size];
        for (int i = 0; i < size; i++)
        {
            // Only the names are kept, so later changes to the Attributes structure do not reach
            // this type.
            this.attributes[i] = attributes.getAttribute(i).getName();
        }
    }
    
    /**
     * Copy constructor; duplicates a type instance.
     * 
     * @param type
     *            instance to copy
     */
    private Type(Type type)
    {
        this.name = type.name;
        int size = type.attributes.length;
        this.attributes = new String[size];
        for (int i = 0; i < size; i++)
        {
            this.attributes[i] = type.attributes[i];
        }
    }

    /**
     * Tests whether the type is assigned the category given by the name of an
     * attribute.
     * 
     * @param attName
     *            name of attribute to check for
     * @return true if the type is assigned the category
     */
    public boolean containsAttribute(String attName)
    {
        // A null name gives false. A null entry in attributes would still throw in compareTo.
        if (attName == null)
        {
            return false;
        }
        for (String attr : attributes)
        {
            // Names match exactly and case-sensitively.
            if (attr.compareTo(attName) == 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Static factory-method generating a new type definition instance on the
     * basis of the parameters specified.
     * 
     * @param name
     *            the name the new instance should get
     * @param attributes
     *            structure specifying attributes the resulting type should be
     *            associated with
     * @return the newly generated type definition instance
     */
    public static Type createInstance(String name, String[] attributes)
    {
        return new Type(name, attributes);
    }

    /**
     * Static factory-method generating a new type definition instance on the
     * basis of the parameters specified.
     * 
     * @param name
     *            the name the new instance should get
     * @param attributes
     *            structure specifying attributes the resulting type should be
     *            associated with
     * @return the newly generated type definition instance
     */
    public static Type createInstance(String name, Attributes attributes)
    {
        return new Type(name, attributes);
    }
    
    /**
     * Static factory-method generating a new type definition instance on the
     * basis of the parameters specified.
     * 
     * @param type
     *            the type to copy
     * @return a new instance as a copy of <code>type</code>
     */
    public static Type createInstance(Type type)
    {
        return new Type(type);
    }

    /**
     * Gets a string representation of this instance.
     * 
     * @return a textual representation of this type definition instance
     */
    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append("Type: ");
        result.append(getName());
        result.append('\n');

        result.append(" Attributes: ");
        int size = attributes.length;
        for (int i = 0; i < size; i++)
        {
            result.append(attributes[i]);
            // A space follows every name, including the last.
            result.append(" ");
        }

        return result.toString();
    }
}
