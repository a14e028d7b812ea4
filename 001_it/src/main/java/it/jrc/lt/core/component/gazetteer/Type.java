package it.jrc.lt.core.component.gazetteer;

/**
 * 
 * Class describing type in a gazetteer entry. The <i>Type</i> class is really
 * nothing more than the mapping from the string to list of attributes
 * (attribute names).
 * 
 * @see Types 
 * @see Attribute
 * @see Attributes 
 */

public class Type {

    /**
     * Constructors copy the attribute name array, so later changes to the caller's array do not
     * reach this Type.
     */
    private final String name;
    private final String[] attributes;

    public String getName() {
        return name;
    }

    /**
     * Returns the internal array, not a copy, so writes by the caller change this Type.
     */
    public String[] getAttributes() {
        return attributes;
    }

    private Type() {
        name = null;
        attributes = null;
    }

    private Type(String name, String[] attributes) {
        this.name = name;
        int size = attributes.length;
        this.attributes = new String[size];
        for (int i = 0; i < size; ++i) {
            this.attributes[i] = attributes[i];
        }
    }

    /**
     * Only attribute names are kept; the open-class flags and value sets of the Attributes are
     * dropped.
     */
    private Type(String name, Attributes attributes) {
        this.name = name;
        int size = attributes.getNumberAttributes();
        this.attributes = new String[size];
        for (int i = 0; i < size; ++i) {
            this.attributes[i] = attributes.getAttribute(i).getName();
        }
    }

    
    
    private Type(Type type) {
        name = type.name;
        int size = type.attributes.length;
        attributes = new String[size];
        for (int i = 0; i < size; ++i) {
            attributes[i] = type.attributes[i];
        }
    }

    /**
     * Returns true when this type involves attribute with a given name. 
     * False is returned when <i>name</i>
     * is null.
     * 
     * */

    public boolean containsAttribute(String name) {
        // Comparison is exact and case-sensitive, and null is answered false before the loop.
        if (name == null) 
            return false;

        for (String attr : attributes) {
            if (attr.compareTo(name) == 0) 
                return true;
        }

        return false;
    }
    
    
    /**
     * 
     * Implements creation of the Type class.
     * */
     public static Type createInstance(String name, String[] attributes) {
	
	 return new Type(name, attributes);
	 
     }

     /**
	 * Implements creation of the Type class.
	 *  */
     
     public static Type createInstance(String name, Attributes attributes) {

	 return new Type(name, attributes);
     }


     /**
      * Implements creation of the Type class.
      * */

     public static Type createInstance(Type type) {

	 return new Type(type);
     }

    
    

    @Override
    public String toString() {

        StringBuffer result = new StringBuffer();
        // Output shape, for example "Type: PERSON\n Attributes: name gender ".
        result.append("Type: ");
        result.append(getName());
        result.append('\n');
        result.append(" Attributes: ");

        int size = attributes.length;
        for (int i = 0; i < size; ++i) {
            result.append(attributes[i]);
            result.append(" ");
        }
        return result.toString();
    }
}
