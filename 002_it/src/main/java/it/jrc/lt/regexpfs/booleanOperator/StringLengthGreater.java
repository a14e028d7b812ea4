package it.jrc.lt.regexpfs.booleanOperator;

/**
 * Returns whether the length of the first string is
 * greater than the second.
 */
public class StringLengthGreater extends BooleanOperator {
	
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
		
		try {
			// Compares the length of the first string with the second parsed as a number. "abcd"
			// against "3" is true, and "3.5" is allowed; unparsable text gives false.
			double first = Double.valueOf(args[0].length());
			double second = Double.valueOf(args[1]);
			return first > second;
		}
		catch ( Exception e ) {
			return false;
		}
	}

	// @overrides
	public String getName()
	{
		return "StringLengthGreater";
	}

}
