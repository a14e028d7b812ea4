/*
 * Holds one normalized feature structure and reads and writes it in a fixed binary layout. The
 * layout is an int type, a byte slot count, and then each value slot as a presence flag followed
 * by an int length and its UTF-16 chars. Then come one variable byte per slot and two lists,
 * function calls and boolean predicates. Each list is written as an int count, or UNBOUND (-1) for
 * a null list, followed by the entries' own encoding. readFromStream must consume exactly the
 * order writeToStream produces, so both methods have to change together.
 */
package it.jrc.lt.regexpfs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NormalizedFeatureStructure{

    /**
     * Type code of the structure; the no-argument constructor sets it to -1.
     */
    private int type;
    /**
     * Number of slots in value and variable; as a signed byte it can hold at most 127 slots.
     */
    private byte len;
    /**
     * Slot values, indexed in step with variable; a slot may be null.
     */
    private String value[];
    private byte variable[];
    private FuncCallSpecification funCalls[];
    private BooleanPredicateSpecification boolCalls[];
    /**
     * Marker written in place of a list count when that list is null, and returned by getVariable
     * for an out-of-range index.
     */
    public static byte UNBOUND = -1;

    /**
     * Example: type 3, value {"ab", null} writes 4 type bytes, 1 len byte, then 1+4+4 bytes for
     * "ab" (writeChars emits two bytes per char) and a single false byte for the null slot.
     */
    public boolean writeToStream(DataOutputStream d) throws IOException{
        d.writeInt(type);
        d.writeByte(len);
        for(int i=0;i<len;i++)
            if(value[i] != null){
                d.writeBoolean(true);
                d.writeInt(value[i].length());
                d.writeChars(value[i]);
            }else{
                d.writeBoolean(false);
            }
        for(int i=0;i<len;i++)
            d.writeByte(variable[i]);
        if(funCalls == null)
            d.writeInt(UNBOUND);
        else{
            // This local int shadows the len field only inside the block; the field still holds
            // the slot count.
            int len = funCalls.length;
            d.writeInt(len);
            for(int i=0;i<len;i++)
                funCalls[i].writeToStream(d);
        }
        // An empty but non-null array writes 0, not UNBOUND, so it reads back as an empty array
        // rather than null.
        if(boolCalls == null)
            d.writeInt(UNBOUND);
        else{
            int len = boolCalls.length;
            d.writeInt(len);
            for(int i=0;i<len;i++)
                boolCalls[i].writeToStream(d);
        }
        return true;
    }


    public boolean readFromStream(DataInputStream d) throws IOException{
        type = d.readInt();
        // readByte is signed, so a count byte above 127 comes back negative and the array
        // allocations below throw NegativeArraySizeException.
        len = d.readByte();
        value = new String[len];
        variable = new byte[len];
        for(int i=0;i<len;i++){
            boolean exist = d.readBoolean();
            if(exist){
                int entryLen = d.readInt();
                // The string length was written as a char count, so exactly that many readChar
                // calls rebuild it.
                char temp[] = new char[entryLen];
                for(int j=0;j<entryLen;j++)
                    temp[j] = d.readChar();
                value[i] = new String(temp);
            }
            else
                value[i] = null;
        }
        for(int i=0;i<len;i++)
            variable[i] = d.readByte();
        // From here, len is a local int holding the list count; the len field set above keeps the
        // slot count.
        int len = d.readInt();
        if(len == UNBOUND)
            funCalls = null;
        else{
            funCalls = new FuncCallSpecification[len];
            for(int i=0;i<len;i++){
                funCalls[i] = new FuncCallSpecification();
                funCalls[i].readFromStream(d);
            }
        }
        len = d.readInt();
        if(len == UNBOUND)
            boolCalls = null;
        else{
            boolCalls = new BooleanPredicateSpecification[len];
            for(int i=0;i<len;i++){
                boolCalls[i] = new BooleanPredicateSpecification();
                boolCalls[i].readFromStream(d);
            }
        }
        return true;
    }

    public int getNumFuncCalls() {
        return funCalls == null ? 0 : funCalls.length;
    }

    public int getNumBoolCalls() {
        return boolCalls == null ? 0 : boolCalls.length;
    }

    /**
     * Returns the stored instance, not a copy, or null for any index outside 0..count-1, including
     * when there are no calls.
     */
    public FuncCallSpecification getFunccCallSpecification(int i) {
        if(i >= 0 && i < getNumFuncCalls())
            return funCalls[i];
        else
            return null;
    }

    public BooleanPredicateSpecification getBooleanPredicateSpecification(int i) {
        if(i >= 0 && i < getNumBoolCalls())
            return boolCalls[i];
        else
            return null;
    }

    /**
     * A null argument returns early and leaves any existing calls in place; otherwise each entry
     * is copied through its copy constructor.
     */
    public void setFuncCalls(FuncCallSpecification fCalls[]) {
        if(fCalls == null)
             return;
        int len = fCalls.length;
        this.funCalls = new FuncCallSpecification[len];
        for(int i=0;i<len;i++){
            this.funCalls[i] = new FuncCallSpecification(fCalls[i]);
        }
    }

     public void setBoolCalls(BooleanPredicateSpecification bCalls[]) {
        if(bCalls == null)
            return;
        int len = bCalls.length;
        this.boolCalls = new BooleanPredicateSpecification[len];
        for(int i=0;i<len;i++){
            this.boolCalls[i] = new BooleanPredicateSpecification(bCalls[i]);
        }
    }

    /**
     * Same as the array version: a null list leaves the current calls untouched, and entries are
     * copied one by one.
     */
    public void setFuncCalls(ArrayList<FuncCallSpecification> fCalls) {
         if(fCalls == null)
             return;
        int len = fCalls.size();
        this.funCalls = new FuncCallSpecification[len];
        for(int i=0;i<len;i++){
            this.funCalls[i] = new FuncCallSpecification(fCalls.get(i));
        }
    }

     public void setBoolCalls(ArrayList<BooleanPredicateSpecification> bCalls) {
        if(bCalls == null)
            return;
        int len = bCalls.size();
        this.boolCalls = new BooleanPredicateSpecification[len];
        for(int i=0;i<len;i++){
            this.boolCalls[i] = new BooleanPredicateSpecification(bCalls.get(i));
        }
    }

    public byte getLen() {
        return this.len;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public NormalizedFeatureStructure(){
        type = -1;
        this.len = 0;
        this.value = null;
        value = null;
        this.funCalls = null;
        this.boolCalls = null;
    }

    /**
     * Copies the slot arrays element by element, sharing the String objects, and copies each call
     * through its copy constructor; an empty call list in the source becomes null here.
     */
    public NormalizedFeatureStructure(NormalizedFeatureStructure fs){
        this.type = fs.type;
        this.len = fs.len;
        this.value = new String[len];
        this.variable = new byte[len];
        for(int i=0;i<len;i++){
            value[i] = fs.value[i];
            variable[i] = fs.variable[i];
        }
        // set function calls
        int numFCalls = fs.getNumFuncCalls();
        if(numFCalls > 0){
            funCalls = new FuncCallSpecification[numFCalls];
            for(int i=0;i<numFCalls;i++)
                funCalls[i] = new FuncCallSpecification(fs.getFunccCallSpecification(i));
        }else{
            funCalls = null;
        }
        // set bool function calls
         int numBCalls = fs.getNumBoolCalls();
        if(numBCalls > 0){
            boolCalls = new BooleanPredicateSpecification[numBCalls];
            for(int i=0;i<numBCalls;i++)
                boolCalls[i] = new BooleanPredicateSpecification(fs.getBooleanPredicateSpecification(i));
        }else{
            boolCalls = null;
        }
        
    }
    
    /**
     * Each entry is passed to new String, so every val entry must be non-null; the three-argument
     * overload accepts null slots and leaves type unchanged.
     */
    public void set(int type,byte len, String val[], byte var[]){
        this.type = type;
        this.len = len;
        this.value = new String[len];
        this.variable = new byte[len];
        for(int i=0; i<len;i++){
            this.value[i] = new String(val[i]);
            this.variable[i] = var[i];
        }
    }

    public void set(byte len, String val[],byte var[]){
        this.len = len;
        this.value = new String[len];
        this.variable = new byte[len];
        for(int i=0; i<len;i++){
            this.value[i] = val[i] != null ? val[i] : null;
            this.variable[i] = var[i];
        }
    }

    /**
     * Returns null for an index outside the array.
     */
    public String getValue(int i){
        return i >= 0 && i< this.value.length ? this.value[i] : null;
    }

    public byte getVariable(int i){
        return i >= 0 && i< this.variable.length ? this.variable[i] : UNBOUND;
    }

     /**
      * Example: type 3, value {"NP", null}, variable {0, -1} gives "3 0:NP:0 1::-1", followed by "
      * | " and each function call, then each predicate.
      */
     public String toStringFull(){
        StringBuffer out = new StringBuffer();
        out.append(type);
        for(int i=0;i<len;i++){
           out.append(" ");
           out.append(i);
           out.append(":");
           if(value[i] != null)
               out.append(value[i]);
           out.append(":");
           out.append(variable[i]);
        }
        if(funCalls != null){
            int len = funCalls.length;
            for(int i=0;i<len;i++){
                out.append(" | ");
                out.append(funCalls[i].toString());
            }
        }
         if(boolCalls != null){
            int len = boolCalls.length;
            for(int i=0;i<len;i++){
              out.append(" | ");
              out.append(boolCalls[i].toString());
            }
        }
        return out.toString();
    }

    /**
     * Same slot layout as toStringFull but without variables and calls; the example above gives "3
     * 0:NP 1:".
     */
    public String toStringReduced(){
        StringBuffer out = new StringBuffer();
        out.append(type);
        for(int i=0; i<len;i++){
            out.append(" ");
            out.append(i);
            out.append(":");
            if(value[i] != null)
                out.append(value[i]);
        }
        return out.toString();
    }
}
