package it.jrc.lt.core.component.gazetteer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import selritor.util.functions.Files;

/**
 * This is the array of types in a collection of gazetteer entries. This
 * implementation is based on the array.
 * <p>
 * Type names and the attribute encoding type can be read from a file
 * (see {@link #createFromFile(String, String, StringBuffer)}).
 * 
 * @see Type
 * @see Attribute
 * @see Attributes
 */

public class Types {

    /**
     * typeIndex returns this value for any name that is not in typeNames.
     */
    public static int UNDEFINED = -1;
    private Type[] myTypes; // list of types as given
    private String attributeEncodingType;

    
    /**
     * Maps each type name to its slot in myTypes, so containsType and typeIndex need no scan of
     * the array.
     */
    private HashMap<String, Integer> typeNames;

    private Types() {
	myTypes = null;
	typeNames = null;
    }

    /**
     * The list, the array and the copy constructors all store the same Type references in a new
     * array and index each one by name.
     */
    private Types(ArrayList<Type> types, String attributeEncodingType) {
	int len = types.size();
	myTypes = new Type[len];
	typeNames = new HashMap<>();
	for (int i = 0; i < len; ++i) {
	    Type t = types.get(i);
	    myTypes[i] = t;
	    // If two types share a name, put overwrites the entry and the later index wins: for names
	    // A, B, A the name A maps to 2.
	    typeNames.put(t.getName(), i);
	}
	this.attributeEncodingType = attributeEncodingType;
    }
    
    
    

    private Types(Type[] types, String attributeEncodingType) {
	int len = types.length;
	myTypes = new Type[len];
	System.arraycopy(types, 0, myTypes, 0, len);
	typeNames = new HashMap<>();
	for (int i = 0; i < len; ++i) {
	    typeNames.put(types[i].getName(), i);
	}
	this.attributeEncodingType = attributeEncodingType;
    }

    /**
     * Copies the types of another Types object, but takes the encoding name from the argument and
     * not from the source.
     */
    private Types(Types types, String attributeEncodingType) {
	int len = types.getNumberTypes();
	myTypes = new Type[len];
	for (int i = 0; i < len; ++i) {
	    myTypes[i] = types.getType(i);
	}
	typeNames = new HashMap<>();
	for (int i = 0; i < len; ++i) {
	    typeNames.put(types.getType(i).getName(), i);
	}
	this.attributeEncodingType = attributeEncodingType;
    }
    
    
    
    /**
	 * Implements creation of the Types class.
	 * */
     
      public static Types createInstance(ArrayList<Type> types, String attributeEncodingType)
	{
		return new Types(types, attributeEncodingType);
	}
	 
      
      /**
  	 * Implements creation of the Types class.
  	 * */
 	
      public static Types createInstance(Type[] types, String attributeEncodingType)
  	{
  		return new Types(types, attributeEncodingType);
  	}

      
      /**
    	 * Implements creation of the Types class.
    	 * */
       
        public static Types createInstance(Types types, String attributeEncodingType)
    	{
    		return new Types(types, attributeEncodingType);
    	}
      
    

    public Type getType(int i) {
	if (i < 0 || i >= myTypes.length)
	    return null;

	return myTypes[i];
    }

    public int getNumberTypes() {
	return myTypes.length;
    }

    public String getAttributeEncodingType() {
	return attributeEncodingType;
    }

    public boolean containsType(String name) {
	if (typeNames.get(name) != null)
	    return true;

	return false;
    }

    public int typeIndex(String name) {

	Integer index = typeNames.get(name);

	return index == null ? UNDEFINED : index.intValue();
    }

    @Override
    public String toString() {

	StringBuffer result = new StringBuffer();
	result.append("Attribute encoding type: ");
	result.append(attributeEncodingType);
	result.append('\n');

	for (Type t : myTypes) {
	    result.append(t.toString());
	    result.append('\n');
	}

	return result.toString();
    }

    /**
     * Appends the message and returns null, so each error path in createFromFile is one return
     * statement; errorLog must not be null.
     */
    private static Types returnError(StringBuffer errorLog, String message) {
	errorLog.append(message);
	return null;
    }

    public static Types createFromFile(String fileName, String charSet,
	    StringBuffer errorLog) {
	String[] lines = null;
	try {
	    // Any exception from reading is reported only as "Could not read file"; its cause is not
	    // kept.
	    lines = Files.FileToStringArray(fileName, charSet);

	} catch (Exception e) {
	    return returnError(errorLog, "Could not read file: " + fileName);
	}

	// The file needs at least the encoding line plus one type line, so a file with only a header
	// is rejected.
	if (lines == null || lines.length <= 1) {
	    return returnError(errorLog, "Problems encountered while reading file: "
		    + fileName);
	}

	// parse line 0 to obtain attribute encoding name
	String attributeEncodingType = lines[0];
	StringTokenizer sTok = new StringTokenizer(attributeEncodingType,
		" \t");

	// More than one token means the encoding name contains inner whitespace; the raw line, not the
	// token, is stored as the name.
	if (sTok.countTokens() > 1)
	    return returnError(errorLog, "Incorrect name of the "
		    + "attribute encoding type in line 0 in file: " + fileName);

	if (attributeEncodingType.length() == 0)
	    return returnError(errorLog, "Missing name of the "
		    + "attribute encoding type in line 0 in file: " + fileName);

	// For example, 4 lines give 3 types, stored in myTypes[0] to myTypes[2].
	int numTypes = lines.length - 1;
	Type[] myTypes = new Type[numTypes];

	HashSet<String> newTypes = new HashSet<String>();

	for (int i = 1; i <= numTypes; ++i) {
	    sTok = new StringTokenizer(lines[i], " \t");
	    int numTokens = sTok.countTokens();

	    // A type line needs a name and at least one attribute: "PERSON name gender" gives type
	    // PERSON with attributes name and gender, while "PERSON" alone is rejected.
	    if (numTokens < 2)
		return returnError(errorLog, "Definition of type in line: "
			+ i + " in file "
			+ fileName + " is incorrect.");

	    String typeName = sTok.nextToken();
	    if (newTypes.contains(typeName)) {
		return returnError(errorLog, "Type " + typeName
			+ " declared for the second time in line " + i
			+ " in file: " + fileName);
	    } else
		newTypes.add(typeName);

	    String[] attributes = new String[numTokens - 1];
	    // This set is created fresh for each line, so the same attribute name may appear in
	    // several types, but not twice within one type.
	    HashSet<String> newAttributes = new HashSet<String>();

	    for (int j = 1; j < numTokens; ++j)
		attributes[j - 1] = sTok.nextToken();

	    for (int j = 0; j < numTokens - 1; ++j) {
		if (newAttributes.contains(attributes[j])) {
		    return returnError(errorLog, "Attribute "
			    + attributes[j]
			    + " declared twice in line " + i + " in file: "
			    + fileName + "\n");
		} else
		    newAttributes.add(attributes[j]);
	    }

	    myTypes[i - 1] = Type.createInstance(typeName, attributes);
	}

	// The factory copies the array again and builds the name-to-index map, where duplicate names
	// cannot occur because they were rejected above.
	return Types.createInstance(myTypes, attributeEncodingType);
    }
}
