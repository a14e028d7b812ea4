package it.jrc.lt.regexpfs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import selritor.util.functions.Files;

/**
 * Class ReefsGrammarTypes
 * 
 * Implements a set of Types and their attributes. Note: the ID of a Type or a Attribute, such an ID for a type 
 * is meant to represent the index in the array containing such a type, which should match the ID 
 * given by the lexical analyzer and which must be consistent across grammars. I.e. different grammars which
 * should work on the same system should use a consistent numbering.
 */
public final class ReefsGrammarTypes 
{
	/**
	 * the system dependent line separator
	 */
public static final String LINE_SEPARATOR = System.getProperty("line.separator");

/** the number of types */
private int numTypes;
/** an array containing the names of the types, in which the ith element corresponds to the ith type*/
private String typeName[];
/** 
 * an array containing the number of attributes for each type (primitive int value),
 * in which the ith element corresponds to the ith type
 * */
private int typeNumAttributes[];
/** an array containing the names of the attributes, in which the ith element in the jth array
 * corresponds to the ith type and the jth index correspond to the jth attribute
 * */ 
private String attributeNames[][];

/** map types to their ID **/
private transient HashMap<String,Integer> typeID;
/** map types and their attributes to their IDs **/
private transient HashMap<String,Integer> typeAttributeID;

/**
 * UNKNOWN is to be used ONLY for ID's of a type or attribute
 * Indicates a type or attribute which is unknown
 */
public static int UNKNOWN = -1;

/** 
 * Initializes all internal variables used to null or 0. Should be called by constructors only.
 */
private void init(){
	// Lookup maps stay null until types are set, so the lookup methods return null or UNKNOWN on
	// an empty instance.
	numTypes = 0;
	typeName = null;
	typeNumAttributes = null;
	attributeNames = null;

	// Mapping for type IDs
	typeID = null;	
	
	//Mapping for type -> attribute IDs
	typeAttributeID = null;	
	
}

/** 
 *explicit default constructor to set all fields set to default 
 */
public ReefsGrammarTypes(){
	init();
}

/** @return the number of types **/
public int getNumberTypes(){
	return numTypes;
}

/**
 * Returns the name of the type at the given index
 * @param i the index of the type
 * @return  the name of the index or null if the index
 * is invalid or if this object does not represent any
 * types.
 */
public String getTypeName(int i){
	if (typeName == null)
		return null;
	return  (i >= 0 && i < typeName.length) ?  typeName[i] : null;
}


/**
 * Get the number of attributes associated with this type
 * @param i - the type ID
 * @return number of attributes for this type. If the type ID is invalid or 
 * if this object does not represent any types,
 * 0 is returned.
 */
public int getNumberAttributesForType(int i){
	if (typeNumAttributes == null)
		return 0;
	return ( i >= 0 && i < typeNumAttributes.length ) ? typeNumAttributes[i] : 0;
}

/**
 * returns the name of the attribute with the given attribute id
 * of the type with the given type id.
 * @param typeID the id of the type
 * @param attributeID the id of the attribute
 * @return the name of the attribute;
 * if either id is invalid or if this object does not represent any
 * type and attributes, the method returns null.
 */
public String getAttributeName(int typeID, int attributeID){
	
	if (attributeNames == null)
		return null;
	
	if ((typeID < 0) || (typeID >= typeName.length) )
		return null;
	
	return  (attributeID >= 0 && attributeID < attributeNames[typeID].length)
			? attributeNames[typeID][attributeID] : null;
}

/**
 * gets the corresponding Type ID for the given type name in a wrapper integer
 * @param type the name of the type
 * @return null is returned if there is no such type or if this object
 * does not represent any types, otherwise the actual ID of the type
 */
public Integer getTypeID(String type){
	return (typeID == null) ? null : typeID.get(type);
}

/**
 * checks if the type specified is really a supported type
 * @param type the name of the type
 * @return a boolean value indicating whether
 * the type specified is really a supported type
 */
public boolean isType(String type){
	if (type == null)
		return false;
	// Throws on an instance whose types were never set, unlike getTypeID.
	return typeID.containsKey(type);
}


/**
 * gets the corresponding Attribute ID for the given type and the name of the attribute 
 * in a wrapper integer
 * @param type the name of the type
  * @param attribute the name of the attribute
 * @return null is returned if there is no such type or attribute for the specified type or if
 * this object does not represent any types and attributes, otherwise the actual ID of the 
 * attribute 
 */
public Integer getAttributeID(String type, String attribute){
	// Keys are "type attribute" joined by one space, so names containing spaces can collide, e.g.
	// type "a b" with attribute "c" and type "a" with attribute "b c".
	return (typeAttributeID == null) ? null : typeAttributeID.get(type+" "+attribute);
}



/**
 * gets the corresponding Type ID for the given type name in an integer
 * @param type the name of the type
 * @return UNKNOWN is returned if there is no such type or if this object
 * does not represent any types, otherwise the actual ID of the type
 */
public int getTypeIDtoInt(String type){
	if (typeID == null)
		return UNKNOWN;
	Integer possibleID = typeID.get(type);
	return (possibleID != null) ? possibleID : UNKNOWN;
}



/**
 * gets the corresponding Attribute ID for the given type and the name of the attribute in an integer
 * @param type the name of the type
  * @param attribute the name of the attribute
 * @return UNKNOWN is returned if
 * there is no such type or attribute for the specified type or if
 * this object does not represent any types and attributes, otherwise the
 * actual ID of the attribute
 */
public int getAttributeIDtoInt(String type, String attribute){
	if (typeAttributeID == null)
		return UNKNOWN;
	Integer possibleID = typeAttributeID.get(type+" "+attribute);
	return (possibleID != null) ? possibleID : UNKNOWN; 
}

/**
 * checks if the attribute specified is a supported attribute for this type
 * @param attribute the name of the attribute
 * @param type the name of the type
 * @return a boolean value indicating whether
 * the attribute specified is a supported attribute
 * for the given type
 */
public boolean isAttribute(String type, String attribute){
	if (type == null)
		return false;
	if (attribute == null)
		return false;
	return typeAttributeID.containsKey(type+" "+attribute);
}




/**
 * Only changes the count; the arrays keep their length, and methods that loop up to numTypes
 * expect the two to match.
 */
public void setNumTypes(int num) {
	  numTypes = num;
}


/**
 * sets the array of types and there names and the attributes of each type
 * @param types a String[] providing the names of the types
 * @param attributes a String[][] providing the names of the attributes of the
 * corresponding type
 */
public boolean setTypesAndAttributes(String types[],String attributes[][]){
	if (types == null || attributes == null)
		return false;
	
	if (types.length != attributes.length)
		return false;
	
	numTypes = types.length;
	typeName = new String[numTypes];
	for (int i=0;i < numTypes;i++){
		typeName[i] = types[i] != null ? new String(types[i]) : null;
	} // for
	// The type map must be rebuilt right after the names are replaced; later duplicate names
	// overwrite earlier ones, so the last index wins.
	builtTypeIDMapping();
	
	typeNumAttributes = new int[numTypes];
	attributeNames = new String[numTypes][];
	for (int i=0;i < numTypes;i++) {
		int numAttr = attributes[i].length;
		typeNumAttributes[i] = numAttr;
		attributeNames[i] = new String[numAttr];
		for (int j=0;j < numAttr;j++) {
			attributeNames[i][j] = attributes[i][j] != null ? new String(attributes[i][j]) : null;
		} //  for j
	} // for i
	
	// Rebuilt only after attributeNames is filled, because the mapping reads it for every type.
	builtTypeAttributeIDMapping();
	
	return true;
}

/**
 * sets the array of types and there names and the attributes of each type
 * @param types an ArrayList providing the names of the types
 * @param attributes an ArrayList providing the names of the attributes of the
 * corresponding type
 */
public boolean setTypesAndAttributes(ArrayList<String> types,ArrayList<ArrayList<String>> attributes){
	if (types == null || attributes == null)
		return false;
	
	if (types.size() != attributes.size())
		return false;
	
	numTypes = types.size();
	typeName = new String[numTypes];
	for (int i=0;i < numTypes;i++){
		typeName[i] = types.get(i) != null ? new String(types.get(i)) : null;
	} // for
	builtTypeIDMapping();

	typeNumAttributes = new int[numTypes];
	attributeNames = new String[numTypes][];
	for (int i=0;i < numTypes;i++) {
		ArrayList<String> nextAttributes = attributes.get(i);
		int numAttr = nextAttributes.size();
		typeNumAttributes[i] = numAttr;
		attributeNames[i] = new String[numAttr];
		for (int j=0;j < numAttr;j++) {
			attributeNames[i][j] = nextAttributes.get(j) != null ? new String(nextAttributes.get(j)) : null;
		} //  for j
	} // for i
	
	builtTypeAttributeIDMapping();
	
	return true;
}
     
private void builtTypeIDMapping() { 
    int len = numTypes;
    typeID = new HashMap<String,Integer>();
    for (int i=0; i < len; i++) { 
	     typeID.put(typeName[i],i); 
    }
}

private void builtTypeAttributeIDMapping() { 
    int len = numTypes;
    typeAttributeID = new HashMap<String,Integer>();
    for (int i=0; i < len; i++) {
    	int numAttr = attributeNames[i].length;
    	for (int j=0; j < numAttr;j ++){
	    	// The value is the attribute index within its type, not a global index, so the same ID
	    	// repeats across types.
	    	typeAttributeID.put(typeName[i]+" "+attributeNames[i][j],j);
    	}	
    }
}
 /**
  * saves the object to a file
  * @param file the file to which the object should be saved
  * @return whether operation was successful or not
  */
public boolean saveToFile(String file){

	byte fill[] = null;
	boolean status = true; 

	  try {
		  
		  	ByteArrayOutputStream byteOS= new ByteArrayOutputStream();
		  	DataOutputStream out = new DataOutputStream(byteOS);
		  	status = writeToStream(out);
		  	out.close();
		  	byteOS.close();
		  	if (status)
		  		fill = byteOS.toByteArray();
	  		
	  } catch (IOException e) {return false;}

	if (status)		
		status = Files.writeByteArrayToFile(fill,file);
	
	// clean up memory 
	fill = null;
	return status;
}

/**
 * reads the object from a file
 * @param file the file from which the object should be read
 * @return whether operation was successful or not
 */
	
public boolean readFromFile(String file){
	byte fileBytes[] = null;
	boolean status;  
	
	File FileName = new File(file);
	int size = (int) FileName.length(); 
	fileBytes = new byte[size];
	
	status = Files.readByteArrayFromFile(fileBytes,file);
	
	if (!status)
		return false;

	try {
	  	ByteArrayInputStream byteIS = new ByteArrayInputStream(fileBytes);
	  	DataInputStream in = new DataInputStream(byteIS);

	  	readFromStream(in);
	  	
	  	in.close();
	  	byteIS.close();
		
	} catch (IOException e) {return false;}

	return true;
}



/**
 * Layout per string is a char count followed by UTF-16 chars via writeChars; for example "NP" is
 * written as int 2 then 4 bytes. Null names throw here.
 */
public boolean writeToStream(DataOutputStream out) throws IOException{
	
	int len = numTypes;
	out.writeInt(len);
		
	for (int i=0;i< len;i++){
		out.writeInt((typeName[i].length()));
		out.writeChars(typeName[i]); 
	}
		
	for (int i=0;i< len;i++){
	    // Attribute counts are written twice, once in this block and again before each attribute
	    // list; readFromStream reads both, using the second to size arrays.
	    out.writeInt(typeNumAttributes[i]);
	}
	
	for (int i=0;i< len;i++) {
		int numAttr = typeNumAttributes[i];
		out.writeInt(numAttr);
		for (int j=0;j < numAttr;j++) {
			int lenName=attributeNames[i][j].length();
			out.writeInt(lenName);
			out.writeChars(attributeNames[i][j]);
		} //  for j
	} // for i
	
	return true;		
}


/**
 * Must mirror writeToStream field by field; the ID maps are transient and are rebuilt at the end
 * rather than read.
 */
public boolean readFromStream(DataInputStream in) throws IOException{
	
	int len = in.readInt();
	numTypes = len;
	typeName = new String[len];
	

	for (int i=0;i< len;i++){
		int typeLen = in.readInt();
		char temp[] = new char[typeLen];
		for (int k=0;k < typeLen;k++) {
			temp[k] = in.readChar();
		}
		typeName[i] = new String(temp);
	}
	
	typeNumAttributes = new int[len];
	for (int i=0;i< len;i++){
	    typeNumAttributes[i] = in.readInt();
	}
	
	
	attributeNames = new String[len][];
	for (int i=0;i< len;i++) {
		int numAttr = in.readInt();
		attributeNames[i] = new String[numAttr];
		for (int j=0;j < numAttr;j++) {
			int lenName=in.readInt();
			char temp[] = new char[lenName];
			for (int k=0;k< lenName;k++) {
				temp[k] = in.readChar();
			}	
			
			attributeNames[i][j] = new String(temp);
		} //  for j
	} // for i
	

	builtTypeIDMapping();
        
	builtTypeAttributeIDMapping();
	
	return true;		
}


/**
 * @param types the types 
 * @param typeFileName the file name that these types come from
 * @return the compilation status of the grammar
 */
public ReefsGrammarCompilationStatus initialize(ArrayList<ReefsGrammarType> types,String typeFileName) {
	
	// Collects every duplicate before deciding, so one call reports all repeated types and
	// attributes at once.
	ReefsGrammarCompilationStatus status = ReefsGrammarCompilationStatus.createInstance(); 
	
	ArrayList<String> newTypes = new ArrayList<String>();
	ArrayList<ArrayList<String>> newAttributes = new ArrayList<ArrayList<String>>();


	HashMap<String,Integer> validTypeAndAttributes = new HashMap<String,Integer>();

	int numTypes = types.size();
	for (int i=0;i<numTypes;i++){
		ReefsGrammarType type = types.get(i);

		String typeName = type.getTypeName();

		newTypes.add(typeName);

		//check for repeated types
		if (validTypeAndAttributes.containsKey(typeName)){
			status.addError ("[" + typeFileName + "] "+"Multiple declaration of type \"" + typeName+"\" at line: " +
					type.getBeginLine() +" and column: " + type.getBeginColumn()); 
		}else{	
			validTypeAndAttributes.put(typeName,new Integer(i));
		}	

		int numAttributes = type.getNumberAttributes();

		ArrayList<String> newA = new ArrayList<String>();

		for (int j=0;j <  numAttributes;j++){
			Attribute attribute = type.getAttribute(j);
			String attributeName = attribute.getName();
			newA.add(attributeName);

			//check for repeated attributes within a type
			String entryString=typeName+" "+attributeName;
		
			if (validTypeAndAttributes.containsKey(entryString)){
				status.addError ("[" + typeFileName + "] "+"Multiple declaration of attribute \"" + attributeName+
						"\" in type \"" + typeName+"\" at line: " + attribute.getBeginLine() +
						" and column: " + attribute.getBeginColumn());
			}else{		
				validTypeAndAttributes.put(entryString,new Integer(j));
			} // else

		} // for j

		newAttributes.add(newA);
	} // for i

	// The count, types and attributes are installed only when there are no errors; otherwise the
	// previous contents stay.
	if (status.noErrorsPresent()) {
		setNumTypes(numTypes);
		setTypesAndAttributes(newTypes,newAttributes);
	}
	
	return status;
}

/**
 * creates a deep copy of a ReefsGrammarTypes by copying each of the Types 
 * @param t the types which will be copied
 */
public ReefsGrammarTypes(ReefsGrammarTypes t){
	setNumTypes(t.getNumberTypes());
	// Throws on a source that was never set, because its arrays are null.
	setTypesAndAttributes(t.typeName,t.attributeNames);
}

/**
 *returns the types and their attributes
 */
@Override
public String toString(){
	
	StringBuffer out = new StringBuffer();
	
	out.append("Types and Attributes");
	out.append(LINE_SEPARATOR);
	out.append("--------------------");
	out.append(LINE_SEPARATOR);
	int len = numTypes;
	for (int i=0;i < len;i++) {
		out.append(typeName[i]);
		out.append(" [");
		int numAttr = typeNumAttributes[i];
		for (int j=0;j < numAttr;j++) {
			out.append(attributeNames[i][j]);
			if (j < numAttr -1)
				out.append(",");
		} //  for j
			out.append("]"); 
			out.append(LINE_SEPARATOR);
	} // for i
	
	return out.toString();
}

}
