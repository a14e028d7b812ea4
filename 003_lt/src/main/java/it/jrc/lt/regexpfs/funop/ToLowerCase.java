/*
 * Lowercases its single argument using the default locale; a null argument or any other argument
 * count gives an empty string.
 */
package it.jrc.lt.regexpfs.funop;

public class ToLowerCase extends FunctionalOperator 
{
	
	public ToLowerCase() 
	{
		
	}
	
	public String computeValue(String[] args)
	{
		if (args == null)
		{
			return "";
		}
		if (args.length != 1)
		{
			return "";
		}
		return args[0] != null ? args[0].toLowerCase() : "";
	}
	
	public String getName()
	{
		return "ToLowerCase";
	}

}
