/*
 * Replaces every single space in the first argument with the second, e.g. "New York" and "_" give
 * "New_York".
 */
package it.jrc.lt.regexpfs.funop;

public class Reinsert extends FunctionalOperator 
{
	public String getName()
	{
		return "Reinsert";
	}
	
	public String computeValue(String[] args)
	{
		if (args == null || args.length != 2)
		{
			return "";
		}
		String value = args[0];
		String pattern = args[1];
		
		// The pattern is used as a replacement string, so "$" or "\" in it has special meaning.
		return value.replaceAll(" ", pattern);
	}
}
