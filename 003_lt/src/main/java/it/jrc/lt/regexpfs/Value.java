/*
 * Holds a SimpleValue, a Variable or both, each stored as a copy made by its own copy constructor.
 * toString prints the simple value, followed by a space and the variable when both exist, or the
 * variable alone otherwise.
 */
package it.jrc.lt.regexpfs;

public class Value
{
	private SimpleValue simpleValue;
	private Variable variable;

	public SimpleValue getSimpleValue()
	{
		return simpleValue;
	}

	public Variable getVariable()
	{
		return variable;
	}

	public void setSimpleValue(SimpleValue sV)
	{
		this.simpleValue = sV != null ? new SimpleValue(sV) : null;
	}

	public void setVariable(Variable v)
	{
		this.variable = v != null ? new Variable(v) : null;
	}

	public Value()
	{
		this.simpleValue = null;
		this.variable = null;
	}

	public Value(Value v)
	{
		this.setSimpleValue(v.simpleValue);
		this.setVariable(v.variable);
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		// Example: simple value "N" with variable "X" prints "N X", and variable "X" alone prints
		// "X".
		if (this.simpleValue != null)
		{
			out.append(this.simpleValue.toString());
			if (this.variable != null)
			{
				out.append(" ");
				out.append(this.variable.toString());
			}
		}
		else
		{
			out.append(this.variable.toString());
		}

		return out.toString();
	}

	// Without a simple value, "#" stands for the value
	public String specialToString()
	{
		StringBuffer out = new StringBuffer();
		if (this.simpleValue != null)
		{
			out.append(this.simpleValue.specialToString());
		}
		else
		{
			out.append("#");
		}

		return out.toString();
	}
}
