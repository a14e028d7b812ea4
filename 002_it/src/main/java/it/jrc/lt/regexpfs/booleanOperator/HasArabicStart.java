/*
 * Boolean operator true only when the first argument starts with "al-" or "el-", case-sensitively;
 * null or empty input gives false and extra arguments are ignored.
 */
package it.jrc.lt.regexpfs.booleanOperator;

public class HasArabicStart  extends BooleanOperator {
	
	// @overrides
	public boolean computeValue(String[] args)
	{

		if ( args == null )
		{
			return false;
		}
		if ( args.length < 1 )
		{
			return false;
		}
		
		if ( args[0] == null )
		{
			return false;
		}
		if ( args[0].length() < 1 )
		{
			return false;
		}
		
	
		return args[0].startsWith("al-") || args[0].startsWith("el-");
	}

	// @overrides
	public String getName()
	{
		return "HasArabicStart";
	}

}
