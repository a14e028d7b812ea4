package it.jrc.lt.regexpfs.booleanOperator;

import selritor.util.strings.StringFunctions;

/**
 * Return whether the first argument is an integer is 
 * equal or lower than the second
 */

public class IntegerEqualOrLessThan extends BooleanOperator {
	
	// @overrides
	public boolean computeValue(String[] args)
	{
		
		//---- validity checks 
		if ( args == null )
		{
			return false;
		}
		if ( args.length != 2 )
		{
			return false;
		}
		// ensure consistency 
		if ( args[0] == null || args[1] == null )
		{
			return false;
		}
		
		if ( args[0].length() <= 0 || args[1].length() <= 0 )
		{
			return false;
		}
		
		try
		{
			// Whitespace is removed inside as well as around, so "1 000" reads as 1000.
			// Non-integers and values outside int range return false through the catch.
			int first = Integer.valueOf(StringFunctions.removeWhitespaces(args[0])).intValue();
			int second = Integer.valueOf(StringFunctions.removeWhitespaces(args[1])).intValue();
			
			return first <= second;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	// @overrides
	public String getName()
	{
		return "IntegerEqualsOrLessThan";
	}

}
