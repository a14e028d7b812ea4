package it.jrc.lt.regexpfs.booleanOperator;

/**
 * Return whether the first argument is a float is 
 * greater than the second
 */

public class IsGreater extends BooleanOperator {
	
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
			// Double.valueOf tolerates surrounding whitespace and accepts forms like "1e3". "NaN"
			// makes the comparison false, and unparsable text also gives false.
			double first = Double.valueOf(args[0]).doubleValue();
			double second = Double.valueOf(args[1]).doubleValue();
			
			return first > second;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	// @overrides
	public String getName()
	{
		return "IsGreater";
	}

}
