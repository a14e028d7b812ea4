/*
 * Holds one assignment of a functional operator call to a variable: the target Variable, the
 * operator name and a list of argument objects. The setters store objects made with the copy
 * constructors of Variable and FunctionalOperatorName. The arguments go into a new list whose
 * elements are the caller's own objects. toString and specialToString both render " with
 * <variable> := <name>(<arg>,...)" and differ only in how the name is printed.
 */
package it.jrc.lt.regexpfs;

import java.util.ArrayList;

public class FunctionalOperatorAssignment
{
	private Variable variable;
	private FunctionalOperatorName operatorName;
	private ArrayList<Object> arguments;
	
	public Variable getVariable()
	{
		return variable;
	}

	public FunctionalOperatorName getName()
	{
		return operatorName;
	}
	
	public int getNumArguments()
	{
		return arguments != null ? arguments.size() : 0;
	}
	
	public ArrayList<Object> getArguments()
	{
		return arguments;
	}
	
	// return null if index is out of bounds or the argument is undefined
	public Object getArgument(int i)
	{
		final int numArguments = getNumArguments();
		
		if (i<0 || i>=numArguments)
		{
			return null;
		}
		else
		{
			return arguments.get(i);
		}
	}
	
	public void setVariable(Variable value)
	{
		variable = value != null ? new Variable(value) : null;
	}

	public void setName(FunctionalOperatorName name)
	{
		operatorName = name != null ? new FunctionalOperatorName(name) : null;
	}
	
	/**
	 * A null list is ignored, so any earlier arguments stay in place.
	 */
	public void setArguments(ArrayList<Object> args)
	{
		if (args==null)
		{
			return;
		}
		
		arguments = new ArrayList<Object>(); 
		arguments.addAll(args);
	}
	
	public FunctionalOperatorAssignment()
	{
		variable = null;
		operatorName = null;
		arguments = null;
	}
	
	// Copy constructor
	public FunctionalOperatorAssignment(final FunctionalOperatorAssignment other)
	{
		// If other has no argument list, arguments stays null because setArguments returns early.
		setName(other.getName());
		setVariable(other.getVariable());
		setArguments(other.getArguments());
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(" with ");
		out.append(getVariable().toString());
		
		final int len = getNumArguments();
		
		out.append(" := ");
		out.append(getName().toString());
		out.append("(");
		
		for (int i=0; i<len; i++)
		{
			out.append(getArgument(i).toString());
			if (i<len-1)
			{
				out.append(",");
			}
		}

		out.append(")");
		
		return out.toString();
	}

	public String specialToString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(" with ");
		out.append(getVariable().toString());
		
		final int len = getNumArguments();
		
		out.append(" := ");
		out.append(getName().specialToString());
		out.append("(");
		
		for (int i=0; i<len; i++)
		{
			out.append(getArgument(i).toString());
			if (i<len-1)
			{
				out.append(",");
			}
		}

		out.append(")");
		
		return out.toString();
	}
}
