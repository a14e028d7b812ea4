/*
 * True when the first of exactly two arguments, parsed as a double, is strictly smaller than the
 * second; a wrong count, null, empty or unparseable value gives false.
 */
package it.jrc.lt.regexpfs.booleanOperator;

/**
 * IsLessThan
 */

public class IsLessThan extends BooleanOperator {
	
	// @overrides
	public boolean computeValue(String[] args)
	{
		
		if ( args == null )
		{
			return false;
		}
		if ( args.length != 2 )
		{
			return false;
		}
		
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
			// Double.valueOf trims surrounding whitespace and accepts exponents, so "1e2" against
			// "150" yields true.
			double first = Double.valueOf(args[0]).doubleValue();
			double second = Double.valueOf(args[1]).doubleValue();
			
			return first < second;
		}
		catch ( Exception e )
		{
		
			return false;
		}
	}

	// @overrides
	public String getName()
	{
		return "IsLessThan";
	}

}
