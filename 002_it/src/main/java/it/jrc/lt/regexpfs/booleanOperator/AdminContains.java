package it.jrc.lt.regexpfs.booleanOperator;

/**
 * class AdminContains is a boolean operator checking whether an Administrative-0, 1, 2  ID is contained 
 * in a park code 
 */

public class AdminContains extends BooleanOperator {
	
	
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
		
		// Administrative level 0
		if ( (Long.valueOf(args[0]) <= 511) && ((Long.valueOf(args[1]) & 0x1FF) == (Long.valueOf(args[0]))))
		{
			return true;
		}
		
		// Administrative level 1
		if ( (Long.valueOf(args[0]) > 511) && ((Long.valueOf(args[0]) <= 65535) && ((Long.valueOf(args[1]) & 0xFFFF) == (Long.valueOf(args[0])))))
		{			
			return true;
		}
			
		//Administrative level 2
		if ( (Long.valueOf(args[0]) > 65535) && ((Long.valueOf(args[0]) <= 16777215) && ((Long.valueOf(args[1]) & 0xFFFFFF) == (Long.valueOf(args[0])))))
			{
				return true;
			}
		
		return false;		
	}

	// @overrides
	public String getName()
	{
		return "AdminContains";
	}

}
