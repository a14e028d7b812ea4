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
 * Holds a declaration of named types, each with an ordered list of attribute names; ids are array
 * positions, and both lookup maps are rebuilt from the arrays after every load.
 */
public final class ReefsGrammarTypes{
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private int numTypes;
  private String[]    typeName; 
  private int[]       typeNumAttributes;
  private String[][]  attributeNames;
  /**
   * Transient: derived from typeName, so it must be rebuilt by builtTypeIDMapping after any change
   * to the arrays.
   */
  private transient HashMap<String, Integer> typeID;
  /**
   * Keys are the type name, one space, then the attribute name (e.g. "Person name"); values are
   * the attribute index within that type, not a global id.
   */
  private transient HashMap<String, Integer> typeAttributeID;
  
  public static int    UNKNOWN = -1;
  
  private void init() {
    numTypes = 0;
    typeName = null;
    typeNumAttributes = null;
    attributeNames = null;
    typeID = null;
    typeAttributeID = null;
  }
  
  /** Public Constructor. Only sets initial default attributes. */
  public ReefsGrammarTypes(){
  	init();
  }

  /** Gets the number of defined types. */
  public int getNumberTypes(){
    return numTypes;
  }
  
  /** Gets the name of the type which identifier is given as argument.
   * @param id identifier of the type which name is to be returned.
   * @return name of the type, or <code>null</code> if non-valid type id given.
   */
  public String getTypeName(int id){
    if (typeName==null) return null;
    return id < 0 || id >= typeName.length ? null : typeName[id];
  }

  /** Gets the number of attributes in a given type. 
   * @param id type which number of attributes is to be returned.
   * @return number of attributes in the type, or 0 if id is non-valid type id.
   */
  public int getNumberAttributesForType(int id){
    if (typeNumAttributes==null) return (int)0;
    return id < 0 || id >= typeNumAttributes.length ? (int)0 : typeNumAttributes[id];
  }

  /** Gets the name of the attribute in a given type. 
   * @param typeid id of the type.
   * @param attrid id of the attribute relative to the type id.
   * @return name of the attribute.
   */
  public String  getAttributeName(int typeid, int attrid){
    if (attributeNames==null) return null;
    // Bounds are checked against typeName, so this assumes typeName and attributeNames were set
    // together and have the same length.
    if (typeid<0 || typeid>= typeName.length) return null;
    return attrid < 0 || attrid >= attributeNames[typeid].length ? null : attributeNames[typeid][attrid];
  }
  
  public Integer getTypeID(String type){
    return typeID==null ? null : typeID.get(type);
  }

  /** Checks whether a given string represents an and existing type.
   * @param type string which is checked if it is an existing type.
   * @return <code>true</code>, if string is an existing type. 
   */
  public boolean isType(String type){
    if (type==null) return false;
    // Throws NullPointerException if no types have been set yet, since typeID is still null then.
    return typeID.containsKey(type);
  }
  
  public Integer getAttributeID(String type, String attribute){
    // Uses the same "type attribute" key format as builtTypeAttributeIDMapping; a space inside
    // either name can make two different pairs share one key.
    return typeAttributeID == null ? null : typeAttributeID.get(type+" "+attribute);
  }

  public int getTypeIDtoInt(String type){
    if (typeID==null) return UNKNOWN;
    Integer r;
    r = typeID.get(type);
    return r==null ? UNKNOWN : r.intValue();
  }
  
  public int getAttributeIDtoInt(String type, String attribute){
    if (typeAttributeID == null ) return UNKNOWN;
    Integer r;
    r= typeAttributeID.get(type+" "+attribute);
    return r==null ? UNKNOWN : r.intValue();
  }

  /** Checks whether a given string represents an and existing attribute in a given type.
   * @param type string which is checked if it is an existing type.
   * @param attribute string which represents attribute in the type.
   * @return <code>true</code>, if string <code>attribute</code> represents an
   *   existing attribute in the type represented by the string <code>type</code>.
   */
  public boolean isAttribute(String type, String attribute){
    if (type==null) return false;
    if (attribute==null) return false;
    // Like isType, this needs the attribute mapping to have been built first.
    return typeAttributeID.containsKey(type+" "+attribute);
  }
  
  /** Sets the total number of types that will form this declaration. */
  public void setNumTypes(int num){
    numTypes = num;
  }
  
  /** Sets types and their attributes together. */
  public boolean setTypesAndAttributes(String[] types, String[][] attributes){
    if (types==null || attributes == null) return false;
    if (types.length != attributes.length) return false;
    // Returns false and leaves the state unchanged on null input or differing lengths; once past
    // this check, all arrays and both maps are replaced.
    numTypes = types.length;
    // set all types
    typeName = new String[numTypes];
    for(int i=0; i<numTypes; i++){
      typeName[i] = types[i]==null? null : new String(types[i]);
    }
    // Must run after typeName is filled; with duplicate type names the later index wins in the
    // map.
    builtTypeIDMapping();
    
    // set all attributes for each type
    typeNumAttributes = new int[numTypes];
    attributeNames = new String[numTypes][];
    for(int i=0; i<numTypes; i++){
      // A null inner array throws NullPointerException here, after typeName and typeID have
      // already been replaced.
      int numAttr = attributes[i].length;
      typeNumAttributes[i] = numAttr;
      attributeNames[i] = new String[numAttr];
      for(int j=0; j<numAttr; j++)
        attributeNames[i][j] = attributes[i][j]==null? null : new String(attributes[i][j]);
    }
    // Must run after attributeNames is complete, because it reads every row.
    builtTypeAttributeIDMapping();
    return true;
  }

  /**
   * Same contract as the array overload, but takes lists; each inner list gives one type's
   * attributes in order.
   */
  public boolean setTypesAndAttributes(ArrayList<String> types, ArrayList<ArrayList<String>> attributes){
    if (types==null || attributes == null) return false;
    if (types.size() != attributes.size()) return false;
    numTypes = types.size();
    // set all types
    typeName = new String[numTypes];
    for(int i=0; i<numTypes; i++){
      typeName[i] = types.get(i)==null? null : new String(types.get(i));
    }
    builtTypeIDMapping();
    
    // set all attributes for each type
    typeNumAttributes = new int[numTypes];
    attributeNames = new String[numTypes][];
    ArrayList<String> nextAttributes;
    for(int i=0; i<numTypes; i++){
      nextAttributes = attributes.get(i);
      int numAttr = nextAttributes.size();
      typeNumAttributes[i] = numAttr;
      attributeNames[i] = new String[numAttr];
      for(int j=0; j<numAttr; j++)
        attributeNames[i][j] = nextAttributes.get(j)==null? null : new String(nextAttributes.get(j));
    }
    builtTypeAttributeIDMapping();
    return true;
  }

  private void builtTypeIDMapping(){
    int len = numTypes;
    typeID = new HashMap<String, Integer>();
    for(int i=0; i<len; i++)
      typeID.put(typeName[i], i);
  }
  
  private void builtTypeAttributeIDMapping(){
    int numAttr;
    int len = numTypes;
    typeAttributeID = new HashMap<String, Integer>();
    for(int i=0; i<len; i++){
      numAttr = attributeNames[i].length;
      for(int j=0; j<numAttr; j++)
        typeAttributeID.put(typeName[i]+" "+attributeNames[i][j], j);
    }
  }

  /**
   * Serializes into memory first so that nothing is written to fName unless writeToStream
   * succeeds.
   */
  public boolean saveToFile(String fName){
    byte[] fill = null;
    boolean status = true;
    try{
      ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(byteOS);
      status = writeToStream(d);
      d.close();
      byteOS.close();
      if (status) fill = byteOS.toByteArray();
    } catch(IOException e){
      return false;
    }
    if(status) status = Files.writeByteArrayToFile(fill, fName);
    fill = null;
    return status;
  }
  
  public boolean readFromFile(String fName){
    byte[] randomAccess = null;
    File FileName = new File(fName);
    // A file of 2 GB or more overflows this cast; a missing file gives length 0.
    int    size = (int)FileName.length();
    randomAccess = new byte[size];
    boolean status = Files.readByteArrayFromFile(randomAccess, fName);
    if (!status) return false;
    try{
      ByteArrayInputStream byteIS = new ByteArrayInputStream(randomAccess);      
      DataInputStream d = new DataInputStream(byteIS);
      // On IOException the object may be left partly overwritten, because readFromStream assigns
      // fields as it reads.
      readFromStream(d);
      d.close();
      byteIS.close();
    } catch(IOException e){
       return false;
    }
    return true;
  }

  /**
   * Layout: type count; for each type its char count and UTF-16 chars; all attribute counts; then
   * for each type its count again, followed by length-prefixed names. A null name throws
   * NullPointerException.
   */
  public boolean writeToStream(DataOutputStream d) throws IOException{
    int len = numTypes;
    d.writeInt(len);
    int i,j;
    for(i=0; i<len;i++){
      d.writeInt(typeName[i].length());
      d.writeChars(typeName[i]);
    }
    
    for(i=0; i<len;i++)
      d.writeInt((int)typeNumAttributes[i]);

    int numAttr;
    for(i=0; i<len; i++){
      numAttr = typeNumAttributes[i];
      d.writeInt(numAttr);
      for(j=0; j<numAttr; j++){
        int lenName = attributeNames[i][j].length();
        d.writeInt(lenName);
        d.writeChars(attributeNames[i][j]);
      }        
    }
    return true;
  }
  
  /**
   * Must mirror writeToStream field for field; any change to the layout has to be made in both.
   */
  public boolean readFromStream(DataInputStream d) throws IOException{
    int len = d.readInt();
    numTypes = len;
    int typeLen,numAttr,lenName;
    int i,j,k;
    char[] temp;

    typeName = new String[len];
    for(i=0; i<len; i++){
      typeLen = d.readInt();
      temp = new char[typeLen];
      for(k=0; k<typeLen; k++) temp[k]=d.readChar();
      typeName[i] = new String(temp);
    }
    
    typeNumAttributes = new int[len];
    for(i=0; i<len; i++)
      typeNumAttributes[i] = (int)d.readInt();

    attributeNames = new String[len][];
    for(i=0; i<len; i++){
      numAttr = d.readInt();
      attributeNames[i] = new String[numAttr];
      for(j=0; j<numAttr; j++){
        lenName = d.readInt();
        temp = new char[lenName];
        for(k=0; k<lenName; k++) temp[k] = d.readChar();
        attributeNames[i][j] = new String(temp);
      }
    }
    // The maps are transient and are not in the stream, so they are rebuilt from the arrays just
    // read.
    builtTypeIDMapping();
    builtTypeAttributeIDMapping();

    return true;    
  }
  
  /**
   * Builds the declaration from parsed types. A single map collects both bare type names and "type
   * attribute" keys to detect duplicates, and state is replaced only when no errors were recorded.
   */
  public ReefsGrammarCompilationStatus initialize(ArrayList<ReefsGrammarType> types, String typeFileName){
    ReefsGrammarCompilationStatus status = ReefsGrammarCompilationStatus.createInstance();
    ArrayList<String> newTypes = new ArrayList<String>();
    ArrayList<ArrayList<String>> newAttributes = new ArrayList<ArrayList<String>>();
    HashMap<String, Integer> validTypeAndAttributes = new HashMap<String, Integer>();
    ReefsGrammarType type;
    Attribute  attribute;
    String     typeName, attributeName;
    int        j;
    
    int numTypes = types.size();
    for(int i=0; i<numTypes; i++){
      type = types.get(i);
      typeName = type.getTypeName();
      newTypes.add(typeName);
      if(validTypeAndAttributes.containsKey(typeName)){
        status.addError("["+typeFileName+"] Multiple declaration of type \""+typeName+"\" "+ "at line: "+
                        type.getBeginLine()+" and column: "+type.getBeginColumn());
      } else {
        validTypeAndAttributes.put(typeName, new Integer(i));
      }

      int numAttributes = type.getNumberAttributes();
      ArrayList<String> newA = new ArrayList<String>();
      for(j=0; j<numAttributes; j++){
        attribute = type.getAttribute(j);
        attributeName = attribute.getName();
        newA.add(attributeName);
        String entryString = typeName+" "+attributeName;
        if (validTypeAndAttributes.containsKey(entryString)){
          status.addError("["+typeFileName+"] Multiple declaration of attribute \""+attributeName+
                          "\" in type \""+typeName+"\" "+"at line: "+attribute.getBeginLine()+
                          " and column: "+attribute.getBeginColumn());
        } else {
          validTypeAndAttributes.put(entryString, new Integer(j));
        }
      }
      newAttributes.add(newA);
    }
    
    if(status.noErrorsPresent()) {
      setNumTypes(numTypes);
      setTypesAndAttributes(newTypes, newAttributes);
    }
    
    return status;
  }
  
  /** Copy Constructor */
  public ReefsGrammarTypes(ReefsGrammarTypes t){
    setNumTypes(t.getNumberTypes());
    setTypesAndAttributes(t.typeName, t.attributeNames);
  }
  
  public String toString(){
    StringBuffer out = new StringBuffer();
    out.append("Types and Attributes");
    out.append(LINE_SEPARATOR);
    out.append("--------------------");
    out.append(LINE_SEPARATOR);
    int i,j;
    int numAttr;
    int len = numTypes;
    for(i=0; i<len; i++){
      out.append(typeName[i]);
      out.append(" [");
      numAttr = typeNumAttributes[i];
      for(j=0; j<numAttr; j++){
        out.append(attributeNames[i][j]);
        if (j < numAttr-1) out.append(",");
      }
      out.append("]");
      out.append(LINE_SEPARATOR);
    }
    return out.toString();
  }
}
