/*
 * Describes a boolean predicate call as a name plus three parallel arrays indexed by argument
 * position: whether the argument is a variable, its terminal string if it is not, and its variable
 * id if it is. setArguments and the copy constructor keep the arrays consistent, clearing the
 * string for variables and setting the id to FuncCallSpecification.UNBOUND for terminals.
 * writeToStream and readFromStream share one binary layout, so a written specification reads back
 * field for field. Indexed getters return false, null or UNBOUND outside the arrays or when they
 * are unset.
 */
package it.jrc.lt.regexpfs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class will be used to store the arguments of a boolean predicate
 * together with some basic information needed to bind arguments with their values.
 *
 */

public class BooleanPredicateSpecification {
	private String name;
	private boolean[] argIsVariable; // 1st column    - true - argument is a label variable
								   //                false - argument is terminal
	private String[] argString;   // 2nd column	  - terminals assigned to given argument
								  //                otherwise null
	private byte[] argVariable;   // 3rd column	  - id of label variables - assigned to given argument
								  //                otherwise UNBOUND
	public static byte UNBOUND = -1;
	
	
	

	/**
	 * Layout: the name's length as an int, then its chars at two bytes each, then the argument
	 * count, all flags, and all ids as single bytes. Each argument's string follows as its length,
	 * or -1 for null, then its chars. A name "eq" with one terminal "x" takes 4+4+4+1+1+4+2 = 20
	 * bytes.
	 */
	public boolean writeToStream(DataOutputStream out) throws IOException {
		int len = name.length();
		out.writeInt(len);
		out.writeChars(name);
		len = this.argIsVariable.length;
		out.writeInt(len);
		for (int i = 0; i < len; i++) {
			out.writeBoolean(this.argIsVariable[i]);
		}
		for (int i = 0; i < len; i++) {
			out.writeByte(this.argVariable[i]);
		}
		int lenString;
		for (int i = 0; i < len; i++) {
			lenString = (this.argString[i] == null) ? -1 : this.argString[i].length();
			out.writeInt(lenString);
			// An empty string writes only its length 0, which readFromStream turns back into an
			// empty String.
			if (lenString > 0) {
				out.writeChars(this.argString[i]);
			}
		}
		return true;
	}

	
	
	/**
	 * Reads the fields in exactly the order writeToStream wrote them; all three arrays are sized
	 * by the one argument count.
	 */
	public boolean readFromStream(DataInputStream in) throws IOException {
		int len = in.readInt();
		char[] temp = new char[len];
        for (int j = 0; j < len; j++) {
        	temp[j] = in.readChar();
        }
        this.name = new String(temp);
			
        len = in.readInt();
		this.argIsVariable = new boolean[len];
		for (int i = 0; i < len; i++) {
			this.argIsVariable[i] = in.readBoolean();
		}
		
		this.argVariable = new byte[len];
		for (int i = 0; i < len; i++) {
			this.argVariable[i] = in.readByte();
		}
		
		this.argString = new String[len];
		int lenString;
		for (int i = 0; i < len; i++) {
			lenString = in.readInt();
			// A length of 0 yields an empty string and -1 yields null, matching writeToStream.
			if (lenString >= 0) {
		        temp = new char[lenString];
	            for (int j = 0; j < lenString; j++) {
	            	temp[j] = in.readChar();
	            }
	            this.argString[i] = new String(temp);
			} else {
				this.argString[i] = null;
			}
		}
		
		return true;
	}
	

	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	
	public BooleanPredicateSpecification() {
		this.name = null;
		this.argIsVariable = null;
		this.argString     = null;
		this.argVariable   = null;
	}
	
	
	/**
	 * Applies the same rules as setArguments; other must have its arguments set, since the length
	 * of its flag array is read directly.
	 */
	public BooleanPredicateSpecification(BooleanPredicateSpecification other) {
		this.name = other.name;
		int len = other.argIsVariable.length;
		this.argIsVariable = new boolean[len];
		this.argString     = new String[len];
		this.argVariable   = new byte[len];
		for (int i = 0; i < len; i++) {
			this.argIsVariable[i] = other.argIsVariable[i];
			if (this.argIsVariable[i]) {
				this.argVariable[i] = other.argVariable[i];
				this.argString[i]   = null;
			} else {
				this.argVariable[i] = FuncCallSpecification.UNBOUND;
				this.argString[i]   = (other.argString[i] == null) ? null : new String(other.argString[i]);
			}
		}
	}

	
	/**
	 * Every input array must hold at least len entries, since each is read at indices 0 to len-1.
	 * Example: flags {true,false}, strings {"a","b"} and ids {3,7} store ids {3,UNBOUND} and
	 * strings {null,"b"}.
	 */
	public void setArguments(int len, boolean[] argIsVariable, String[] argString, byte[] argVariable) {
		this.argIsVariable = new boolean[len];
		this.argString     = new String[len];
		this.argVariable   = new byte[len];
		for (int i = 0; i < len; i++) {
			this.argIsVariable[i] = argIsVariable[i];
			if (argIsVariable[i]) {
				this.argVariable[i] = argVariable[i];
				this.argString[i]   = null;
			} else {
				this.argVariable[i] = FuncCallSpecification.UNBOUND;
				this.argString[i]   = (argString[i] == null) ? null : new String(argString[i]);
			}
		}
		
	}
	
	
	public boolean isArgumentVariable(int i) {
		if (argIsVariable == null) { return false; }
		return (i >= 0 && i < argIsVariable.length) ? argIsVariable[i] : false;
	}
	

	public int numberOfArguments() {
		return (argIsVariable != null) ? argIsVariable.length : 0;
	}
	
	
	public String getArgumentString (int i) {
		if (argString == null) { return null; }
		return (i >= 0 && i < argString.length) ? argString[i] : null;
	}
	
	public byte getArgumentVariable(int i) {
		if (argVariable == null) { return FuncCallSpecification.UNBOUND; }
		return (i >= 0 && i < argVariable.length) ? argVariable[i] : FuncCallSpecification.UNBOUND;
	}
	
	
	
	/**
	 * Variables print as # plus their id and terminals print as their string, so the example above
	 * prints as name(#3,b).
	 */
	public String toString() {
		StringBuffer out = new StringBuffer();
		
		out.append(this.name);
		out.append("(");
		int len = this.argIsVariable.length;

		for (int i = 0; i < len; i++) {
			if (this.argIsVariable[i]) {
				out.append("#");
				out.append(this.argVariable[i]);
			} else {
				out.append( this.argString[i]);
			}
			if (i < len - 1) { out.append(","); }
		}
		out.append(")");
		return out.toString();
	}
}
