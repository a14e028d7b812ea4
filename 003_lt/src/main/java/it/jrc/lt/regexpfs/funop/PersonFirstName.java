/*
 * Joins a given name and an optional second part with a hyphen, e.g. "Anna" and "Maria" give
 * "Anna-Maria"; a null given name yields an empty string.
 */
package it.jrc.lt.regexpfs.funop;

public class PersonFirstName extends FunctionalOperator 
{
	
	public PersonFirstName()
	{
		
	}
	
	public String computeValue(String args[])
	{
		if (args == null)
		{
			return "";
		}
		if (args.length != 2)
		{
			return "";
		}
		String given = args[0];
		String rest = args[1];
		
		if (given == null)
			return "";
		if (rest != null && rest.length() > 0)
			return given + "-" + rest;
		else
			return given;
	}
	
	public String getName()
	{
		return "PersonFirstName";
	}

}
