/*
 * Holds an ordered array of component strings that can be filled from a list, copied, written to a
 * data stream and read back. The stream form is a count followed by each string's length and
 * chars. getComponent returns null outside the array or when nothing is set.
 */
package it.jrc.lt.regexpfs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Components {
	private String[] components;
	
	
	public int getNumberComponents() {
		return (components != null) ? components.length : 0;
	}
	
	public void setComponents(ArrayList<String> list) {
		int len = list.size();
		this.components = new String[len];
		for (int i = 0; i < len; i++) {
			components[i] = new String(list.get(i));
		}
	}
	
	public String getComponent(int i) {
		if (components == null) { return null; }
		return (i >= 0 && i < components.length) ? components[i] : null;
	}
	
	public Components() {
		this.components = null;
	}
	
	/**
	 * A source without components yields an empty array here, not null, so this copy writes a
	 * count of 0 where the source's writeToStream returns false.
	 */
	public Components(Components other) {
		int len = other.getNumberComponents();
		this.components = new String[len];
		for (int i = 0; i < len; i++) {
			this.components[i] = (other.components[i] != null )? new String(other.components[i]) : null;
		}
	}
	
	

	public boolean writeToStream(DataOutputStream out) throws IOException {
		// With no components nothing is written, and the false result tells the caller that no
		// record went to the stream.
		if (components == null) { return false; }
		
		int len = components.length;
		out.writeInt(len);
		for (int i = 0; i < len; i++) {
			out.writeInt(components[i].length());
			out.writeChars(components[i]);
		}
		
		return true;
	}
	
	
	public boolean readFromStream(DataInputStream in) throws IOException {
		// Replaces any existing components with exactly the count read; each string is read as an
		// int length followed by that many chars.
		int len = in.readInt();
		this.components = new String[len];
		for (int i = 0; i < len; i++) {
			int typeLen = in.readInt();
	        char [] temp = new char[typeLen];
	        for (int k = 0; k < typeLen; k++) {
	        	temp[k] = in.readChar();
	        }
	        components[i] = new String(temp);
		}
		return true;
	}
	
	
	public String toString() {
		StringBuffer out = new StringBuffer();
		int len = components.length;
		out.append("Components = [");
		for (int i = 0; i < len; i++) {
			out.append(components[i]);
			if (i < len - 1) {out.append(",");}
		}
		out.append("]");
		
		return out.toString();
	}
} // End class Components
