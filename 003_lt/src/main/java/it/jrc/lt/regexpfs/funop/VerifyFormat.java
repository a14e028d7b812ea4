package it.jrc.lt.regexpfs.funop;

public class VerifyFormat extends FunctionalOperator {

	public VerifyFormat() 
	{
		
	}
	
	public String computeValue(String args[]) 
	{
		try
		{
			// Input is one string of three numbers split on single spaces; a missing or
			// non-numeric part ends in "unknown".
			String[] val_parts = args[0].split( " " );
			int val_part0 = Integer.parseInt( val_parts[0] );
			int val_part1 = Integer.parseInt( val_parts[1] );
			int val_part2 = Integer.parseInt( val_parts[2] );
		
			if ( val_parts[2].length() == 4 ) 
			{
				// A value above 12 cannot be a month, which fixes the order. When both values are
				// 12 or less, the order stays unknown.
				if ( val_part1 > 12 )
				{
					// month is first
					return "MMddyyyy";		
				}
				else if ( val_part0 > 12 )
				{
					// month is second
					return "ddMMyyyy";
				}
			
				return "unknown_yearlast";
			}
			else if ( val_parts[0].length() == 4 )
			{
				// year first: it can only be yyyyMMdd or yyyyddMM
			
				if ( val_part1 > 12 )
				{
					// month is third
					return "yyyyddMM";
				}
				else if ( val_part2 > 12 )
				{
					// month is second
					return "yyyyMMdd";	
				}
			
				return "unknown_yearfirst";
			}
		}
		catch ( Exception e ) {} // unparsable input is reported as unknown
		
		return "unknown";
	}
	
	public String getName()
	{
		return "VerifyFormat";
	}
}
