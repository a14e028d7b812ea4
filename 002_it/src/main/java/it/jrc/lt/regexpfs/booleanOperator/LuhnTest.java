package it.jrc.lt.regexpfs.booleanOperator;

import selritor.util.strings.StringFunctions;

/**
 * class LuhnTest is a boolean operator resolving to true or false 
 * dependent on whether the Luhn test condition is satisfied
 */
public class LuhnTest extends BooleanOperator {
	
	// @overrides
	public boolean computeValue(String[] args)
	{
		//---- validity checks 
		if ( args == null )
		{
			return false;
		}
		if ( args.length != 1 )
		{
			return false;
		}
		
		// Inner spaces are removed, so grouped numbers like "4111 1111 1111 1111" are accepted.
		String number = StringFunctions.removeWhitespaces(args[0]);
		if ( number == null )
		{
			return false;
		}
		
		int len = number.length();
		
		// number must have at least 12 digits
		if ( len < 12 )
		{
			return false;
		}
		
		int lastDigit = Character.getNumericValue(number.charAt(len-1));
		if ( lastDigit < 0 )
		{
			// consistence check 
			return false;
		}
		int count = 0;
		
		// Walks right to left starting just before the last digit, doubling every other digit
		// beginning with that one. Doubled values above 9 lose 9, e.g. 7 becomes 14, then 5.
		for ( int i = 0; i < len-1; i++ )
		{
			int myDigit = Character.getNumericValue(number.charAt(len-2-i));
			if ( i%2  == 0 )
			{
				myDigit = myDigit*2;
				if ( myDigit > 9 )
				{
					myDigit = myDigit - 9; 
				}
			}
			count+= myDigit;
		}
		
		// Passes when the sum plus the last digit is a multiple of 10.
		return (count + lastDigit)%10 == 0;
	}

	// @overrides
	public String getName()
	{
		return "LuhnTest";
	}

}
