package it.jrc.lt.regexpfs;

import java.util.ArrayList;

/**
 * Class ReefsGrammarType
 * 
 * Implements a type definition
 */
public final class ReefsGrammarType   
{
/** the name of the type */
private String typeName;
/** the array of Attributes */
private Attribute attributes[];
private int beginLine;
private int beginColumn;

/**
 * sets the name of the type
 * @param newTypeName the name of the type
 */
public void setTypeName(String newTypeName){
	typeName = newTypeName != null ? new String(newTypeName) : null;
}

/**
 * sets the beginning line where the type is defined 
 *@param line -- the line where type is defined
 */
public void setBeginLine(int line){
	beginLine = line;
}


/**
 * sets the beginning column where the type is defined 
 *@param line -- the columns where type is defined
 */
public void setBeginColumn(int line){
	beginColumn = line;
}

/**
 * sets the attributes as an Attributes[] of Attribute objects
 * @param newAttributes the array of Attributes to be set as the attributes of this Type definition
 */
public void setAttributes(Attribute newAttributes[]){
	// Throws on a null array; null elements are kept as null rather than copied.
	int len = newAttributes.length;
	attributes = new Attribute[len];
	for (int i=0;i < len;i++) {
		attributes[i] = newAttributes[i] != null ? new Attribute(newAttributes[i]) : null;
	}
}

/**
 * sets the attributes as an ArrayList of Attribute objects
 * @param newAttributes the ArrayList of Attributes to be set as the attributes of this Type definition
 */
public void setAttributes(ArrayList newAttributes){
	int len = newAttributes.size();
	attributes = new Attribute[len];
	for (int i=0;i < len;i++) {
		// Unlike the array overload, a null element here throws when copied.
		attributes[i] = new Attribute((Attribute)(newAttributes.get(i)));
	}
}

/**
 * @return the type name as a string
 */
public String getTypeName(){
	return typeName;
}

/**
 * @return the number of attributes associated with this type
 * if no attributes are defined, 0 is returned.
 */
public int getNumberAttributes(){
	return attributes != null ? attributes.length : 0;
}

/**
 * @param i - the index of the attribute
 * @return the Attribute object 
 * If i is invalid then null is returned
 */
public Attribute getAttribute(int i){
	// Returns null when attributes were never set, consistent with getNumberAttributes reporting 0.
	return (attributes != null && i >= 0 && i < attributes.length) ? attributes[i] : null;
}


/**
 * @return the attributes array itself (not a copy)
 */
public Attribute[] getAttributes(){
	return attributes;
}

/**
 * @return the beginLine
 */
public int getBeginLine(){
	return beginLine;
}

/**
 * @return the beginColumn
 */
public int getBeginColumn(){
	return beginColumn;
}

/** 
 * creates a default Type object with name: null and attributes: null
 */
public ReefsGrammarType(){
	attributes = null;
}


/**
 * Copy constructor
 * @param t a type which this Type will copy
 */
public ReefsGrammarType(ReefsGrammarType t){
	setTypeName(t.typeName);
	beginLine = t.beginLine;
	beginColumn = t.beginColumn;
	// Goes through setAttributes only when the source type has an attributes array.
	if (t.getAttributes() != null) setAttributes(t.getAttributes());
}



}
