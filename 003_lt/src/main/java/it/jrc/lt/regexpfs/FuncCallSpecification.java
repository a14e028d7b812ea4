/*
 * Describes one function call: a function name, the variable number that receives its result, and,
 * for each argument, either a variable number or a literal string. setArguments and the copy
 * constructor store the arguments, and the getters answer unset or out-of-range queries with
 * defaults. writeToStream and readFromStream share one binary layout, so a change to either must
 * be mirrored in the other.
 */
package it.jrc.lt.regexpfs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FuncCallSpecification
{
	private String name;
	private byte variable;
    private boolean[] argIsVariable;
    private String[] argString;
    private byte[] argVariable;
    /**
     * Marks an unbound variable slot; argVariable holds it for every literal argument, and the
     * no-argument constructor gives variable the same -1.
     */
    public static byte UNBOUND=-1;
    
    /**
     * Layout: the name length and its chars (two bytes each), the variable byte, the argument
     * count, all flags, all argVariable bytes, then for each argument a string length (-1 for
     * null) and its chars. Example: name f, variable 3 and one argument bound to #2 give int 1,
     * char f, byte 3, int 1, true, byte 2, int -1.
     */
    public boolean writeToStream(final DataOutputStream stream) throws IOException
	{
		int len = name.length();
		stream.writeInt(len);
		stream.writeChars(name);
		stream.writeByte(variable);
		
		len = argIsVariable.length;
		stream.writeInt(len);
		
		for (int i=0; i<len; i++)
		{
			stream.writeBoolean(argIsVariable[i]);
		}

		for (int i=0; i<len; i++)
		{
			stream.writeByte(argVariable[i]);
		}
		
		// NOTE: write the length of character sequence >0 normally, -1 for null 
		for (int i=0; i<len; i++)
		{
			final int lenString = argString[i]==null ? -1 : argString[i].length();
			stream.writeInt(lenString);
		
			// A zero-length string writes only its length 0 and is read back as an empty string,
			// not null.
			if (lenString>0)
			{
				stream.writeChars(argString[i]);
			}
		}

		return true;
	}
	
	/**
	 * Reads the fields in the same order writeToStream writes them and replaces every current
	 * value.
	 */
	public boolean readFromStream(final DataInputStream stream) throws IOException
	{
		int len =  stream.readInt();
		char[] temp = new char[len];

		for (int j=0; j<len ; j++)
		{
			temp[j] = stream.readChar();
		}
		name = new String(temp);
		
		variable = stream.readByte();
		
		len = stream.readInt();
		argIsVariable = new boolean[len];
		for (int i=0; i<len; i++)
		{
			argIsVariable[i] = stream.readBoolean();
		}
		
		argVariable = new byte[len];
		for (int i=0; i<len; i++)
		{
			argVariable[i] = stream.readByte();
		}
		
		argString = new String[len];
		// NOTE: read the length of character sequence, but -1 if null
		for (int i=0; i<len; i++)
		{
			final int lenString = stream.readInt();
			// Any negative length, not only -1, gives a null argument string.
			if (lenString>=0)
			{
				temp = new char[lenString];
				for (int j=0; j<lenString ; j++)
				{
					temp[j] = stream.readChar();
				}
				argString[i] = new String(temp);
			}
			else
			{
				argString[i] = null;
			}
		}
		
		return true;
	}

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	
	
	public byte getVariable()
	{
		return variable;
	}

	public void SetVariable(byte variable)
	{
		this.variable = variable;
	}
	
	public FuncCallSpecification()
	{
		// Functional operator specifications
		name = null;
		variable = -1;
		
		// Functional operator arguments assignment
		argIsVariable = null;
		argString = null;
		argVariable = null;
	}

	// Copy constructor
	public FuncCallSpecification(final FuncCallSpecification other)
	{
		// NOTE: this assignement is legal because the name in String is immutable
		this.name = other.name;
		this.variable = other.variable;
		
		int len = other.argIsVariable.length;
		this.argIsVariable = new boolean[len];
		this.argString = new String[len];
		this.argVariable = new byte[len];
		
        // Variable arguments keep only their number and a null string, and literal ones keep only
        // their string and UNBOUND, whatever the other array held.
        for (int i=0; i<len; i++)
        {
        	this.argIsVariable[i] = other.argIsVariable[i];
        	if (this.argIsVariable[i])
        	{
        		this.argVariable[i] = other.argVariable[i];
        		this.argString[i] = null;
        	}
        	else
        	{
        		this.argVariable[i] = UNBOUND;
        		// NOTE: copy the value to avoid aliases
        		this.argString[i] = other.argString[i] == null ? null : new String(other.argString[i]);
        	}
        }
	}

	// Setters of argument values are situated here
	public void setArguments(int len, boolean[] argIsVariable, String[] argString, byte[] argVariable)
	{
		// Only the first len entries are read; argVariable is read only where the flag is true and
		// argString only where it is false.
		this.argIsVariable = new boolean[len];
		this.argString = new String[len];
		this.argVariable = new byte[len];
		
        for (int i=0; i<len; i++)
        {
        	this.argIsVariable[i] = argIsVariable[i];
        	if (argIsVariable[i])
        	{
        		this.argVariable[i] = argVariable[i];
        		this.argString[i] = null;
        	}
        	else
        	{
        		this.argVariable[i] = UNBOUND;
        		// NOTE: copy the value, cannot be changed by an alias
        		this.argString[i] = argString[i] == null ? null : new String(argString[i]);
        	}
        }
	}

	
	// Getters:
	public boolean isArgumentVariable(int i)
	{
		// Unset arrays and out-of-range indices give false here, null from getArgumentString and
		// UNBOUND from getArgumentVariable.
		if (argIsVariable == null)
		{
			return false;
		}
		else
		{
			return i>=0 && i<argIsVariable.length ? argIsVariable[i] : false;
		}
	}

	public int numberOfArguments()
	{
		return argIsVariable != null ? argIsVariable.length : 0;
	}

	public String getArgumentString(int i)
	{
		if (argString == null)
		{
			return null;
		}
		else
		{
			return i>=0 && i<argString.length ? argString[i] : null;
		}
	}

	public byte getArgumentVariable(int i)
	{
		if (argVariable == null)
		{
			return UNBOUND;
		}
		else
		{
			return i>=0 && i<argVariable.length ? argVariable[i] : UNBOUND;
		}
	}
	
	/**
	 * Produces text such as #3=f(#2,abc): the result variable, the name, then each argument as its
	 * variable number or its literal string, separated by commas.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append("#");
		out.append(variable);
		out.append("=");
		
		out.append(name);
		out.append("(");
		
		final int len = argIsVariable.length;
		for (int i=0; i<len; i++)
		{
			if (argIsVariable[i])
			{
				out.append("#");
				out.append(argVariable[i]);
			}
			else
			{
				out.append(argString[i]);
			}
			if (i<len-1)
			{
				out.append(",");
			}
		}
		
		out.append(")");
		
		return out.toString();
	}
}
