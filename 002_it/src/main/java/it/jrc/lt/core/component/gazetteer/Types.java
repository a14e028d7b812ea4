package it.jrc.lt.core.component.gazetteer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import selritor.util.functions.Files;

/**
 * Represents type definition plus functionality for reading this definition
 * from a file.
 */
public class Types
{
	/**
	 * Returned by typeIndex for an unknown name; it is never a valid index for getType.
	 */
	public static int UNDEFINED = -1;
	
    private Type[] myTypes;
    private String attributeEncodingType;
    /**
     * Maps each type name to its index in myTypes, so typeIndex(name) and getType(index) refer to
     * the same type. With a duplicate name, the later put wins and the name maps to the last
     * index.
     */
    private HashMap<String, Integer> typeNames;

    /**
     * Private default constructor.
     */
    private Types()
    {
        myTypes = null;
        typeNames = null;
    }
    
    private Types(ArrayList<Type> types, String attributeEncodingType)
    {
        int len = types.size();
        myTypes = new Type[len];
        typeNames = new HashMap<String, Integer>();
        Type t;
        for (int i = 0; i < len; i++)
        {
        	t = types.get(i);
            myTypes[i] = t;
            // No duplicate check here; a repeated name maps to its last position.
            typeNames.put(t.getName(), i);
        }
        this.attributeEncodingType = attributeEncodingType;
    }

    /**
     * Constructor; it does not check whether the types are correctly defined
     * (with respect to the model).
     * 
     * @param types
     *            array of type instances
     * @param attributeEncodingType
     *            the encoding name used to denotes attributes this class
     *            depends upon
     */
    private Types(Type[] types, String attributeEncodingType)
    {
        int len = types.length;
        myTypes = new Type[len];
        // Shallow copy: the Type objects are shared with the caller's array.
        System.arraycopy(types, 0, myTypes, 0, len);
        typeNames = new HashMap<String, Integer>();
        for (int i = 0; i < len; i++)
        {
            typeNames.put(types[i].getName(), i);
        }
        this.attributeEncodingType = attributeEncodingType;
    }
    
    /**
     * Copy constructor.
     * 
     * @param types
     *            the instance to copy
     * @param attributeEncodingType
     *            the encoding type to associate with the copy
     */
    private Types(Types types, String attributeEncodingType)
    {
        int len = types.getNumberTypes();
        myTypes = new Type[len];

        for (int i = 0; i < len; i++)
        {
            // The Type objects are shared with the source; only the encoding name can differ from
            // it.
            myTypes[i] = types.getType(i);
        }

        typeNames = new HashMap<String, Integer>();
        for (int i = 0; i < len; i++)
        {
            typeNames.put(types.getType(i).getName(), i);
        }

        this.attributeEncodingType = attributeEncodingType;
    }

    /**
     * Constructs a Types instance on the basis of the specified parameter
     * without checking whether the types are correctly defined (with respect to
     * the model).
     * 
     * @param types
     *            a list containing the types to include in the structure
     * @param attributeEncodingType
     *            name of attribute encoding
     * @return the newly created instance
     */
    public static Types createInstance(ArrayList<Type> types, String attributeEncodingType)
    {
        return new Types(types, attributeEncodingType);
    }

    /**
     * Constructs a Types instance on the basis of the specified parameter
     * without checking whether the types are correctly defined (with respect to
     * the model).
     * 
     * @param types
     *            an array containing the types to include in the structure
     * @param attributeEncodingType
     *            name of attribute encoding
     * @return the newly created instance
     */
    public static Types createInstance(Type[] types, String attributeEncodingType)
    {
        return new Types(types, attributeEncodingType);
    }
    
    /**
     * Creates a copy of an existing Types instance.
     * 
     * @param types
     *            the instance to copy
     * @param attributeEncodingType
     *            the encoding type to use for the new instance
     * @return the newly created instance
     */
    public static Types createInstance(Types types, String attributeEncodingType)
    {
        return new Types(types, attributeEncodingType);
    }

    /**
     * Gets a type definition instance criteria given by the index specified.
     * 
     * @param i
     *            index value
     * @return corresponding type definition instance or null (if the index is
     *         invalid)
     */
    public Type getType(int i)
    {
        if (i >= 0 && i < myTypes.length)
        {
            return myTypes[i];
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets number of type definition instances in this structure.
     * 
     * @return the number of type definition instances
     */
    public int getNumberTypes()
    {
        return myTypes.length;
    }

    /**
     * Gets name of attribute encoding used to denote the attributes that this
     * type definition is depending on.
     * 
     * @return the name of the attribute encoding this type depends on
     */
    public String getAttributeEncodingType()
    {
        return attributeEncodingType;
    }

    /**
     * Checks whether this instance contains a type with the given name.
     * 
     * @param name
     *            the type name to check for
     * @return true if a type with this name is defined
     */
    public boolean containsType(String name)
    {
        return typeNames.get(name) != null;
    }

    /**
     * Gets the index of the type identified by the name specified.
     * 
     * @param name
     *            string uniquely identifying the type
     * @return the type's index, or UNDEFINED if there is no such type
     */
    public int typeIndex(String name)
    {
        Integer index = typeNames.get(name);
        // Unboxes the stored index; a missing name gives UNDEFINED, i.e. -1.
        return index == null ? UNDEFINED : index;
    }

    /**
     * Gets a string representation of the type definitions stored in this
     * structure.
     * 
     * @return a textual representation of all types declared
     */
    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append("Attribute encoding type: ");
        result.append(attributeEncodingType);
        result.append('\n');
        for (Type t : myTypes)
        {
            result.append(t.toString());
            result.append('\n');
        }
        return result.toString();
    }
    
    /**
     * Appends msg and returns null, so each failure in createFromFile is a single return. Callers
     * detect failure by the null result and find the reason in errorLog.
     */
    private static Types returnError(StringBuffer errorLog, String msg)
    {
        errorLog.append(msg);
        return null;
    }
    
    /**
     * Reads a type file. Line 0 is the attribute encoding name as one token. Each later line is a
     * type name followed by one or more attribute names, separated by spaces or tabs. Lines "enc"
     * and "person name gender" give encoding "enc" and type person with attributes name and
     * gender. The first error stops reading and yields null.
     */
    public static Types createFromFile(String fileName, String charSet, StringBuffer errorLog)
    {

        String[] lines = null;

        try
        {
            lines = Files.FileToStringArray(fileName, charSet);
        }
        catch (Exception e)
        {
            return returnError(errorLog, "Could not read file: " + fileName);
        }

        // At least two lines are required, the encoding name and one type, so a file holding only
        // the encoding line is rejected.
        if (lines == null || lines.length <= 1)
        {
            return returnError(errorLog, "Problems encountered while reading file: " + fileName);
        }

        /*
         * The first line contains the name of the attribute encoding type
         */
        String attributeEncodingType = lines[0];
        StringTokenizer sTok = new StringTokenizer(attributeEncodingType, " \t");
        // The stored name is lines[0] exactly as read, so surrounding blanks stay part of it. A
        // line of only blanks has zero tokens and nonzero length, so it passes both checks.
        if (sTok.countTokens() > 1)
        {
            return returnError(errorLog, "Incorrect name of the attribute encoding type in"
                    + " line 0 in file: " + fileName);
        }
        else if (attributeEncodingType.length() == 0)
        {
            return returnError(errorLog, "Missing name of the attribute encoding type in"
                    + " line 0 in file: " + fileName);
        }

        // Every line after the first is treated as a type definition. Any blank line that reaches
        // here fails the token check below.
        int numTypes = lines.length - 1;
        Type[] myTypes = new Type[numTypes];
        HashSet<String> newTypes = new HashSet<String>();

        HashSet<String> newAttributes;
        int numTokens;
        for (int i = 1; i <= numTypes; i++)
        {
            sTok = new StringTokenizer(lines[i], " \t");
            numTokens = sTok.countTokens();
            // A type needs a name and at least one attribute; a line holding only "person" is
            // rejected.
            if (numTokens < 2)
            {
                // i is the index into lines, where index 0 is the encoding line, so the first type
                // is reported as line 1.
                return returnError(errorLog, "Definition of type in line: " + i + " in file "
                        + fileName + " is incorrect.");
            }

            String typeName = sTok.nextToken();

            // Type names must be unique across the whole file.
            if (newTypes.contains(typeName))
            {
                return returnError(errorLog, "Type " + typeName + " declared for the second time"
                        + " in line " + i + " in file: " + fileName);
            }

            newTypes.add(typeName);

            String[] attributes = new String[numTokens - 1];
            newAttributes = new HashSet<String>();
            for (int j = 1; j < numTokens; j++)
            {
                attributes[j - 1] = sTok.nextToken();

            }

            // Attribute names must be unique only within one line; the same attribute may appear
            // in several types.
            for (int j = 0; j < numTokens - 1; j++)
            {
                if (newAttributes.contains(attributes[j]))
                {
                    return returnError(errorLog, "Attribute " + attributes[j] + " declared twice in"
                            + " line " + i + " in file: " + fileName + "\n");
                }
                newAttributes.add(attributes[j]);
            }

            myTypes[i - 1] = Type.createInstance(typeName, attributes);
        }
        // Attribute names are not checked against any Attributes definition here.
        return createInstance(myTypes, attributeEncodingType);
    }    
}
