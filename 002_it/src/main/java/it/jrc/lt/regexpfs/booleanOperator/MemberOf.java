package it.jrc.lt.regexpfs.booleanOperator;

import java.util.HashSet;
import java.util.Set;

/**
 * Return whether the first argument is contained among the other arguments 
 */

public class MemberOf extends BooleanOperator {
	
	// @overrides
	public boolean computeValue(String[] args)
	{
		// checking default cases 
		if ( args == null || args.length < 2 )
		{
			return false;
		}
		// A null, "-" or empty first argument is never a member.
		if ( args[0] == null || args[0].equals("-") || args[0].equals("") )
		{
			return false;
		}
		
		// Membership is exact, case-sensitive string equality.
		Set<String> set = new HashSet<String>();
		for ( int i = 1; i < args.length; i++ )
		{
			// Any null candidate makes the whole result false.
			if ( null == args[i] )
			{
				return false;
			}
			set.add(args[i]);
		}
		if ( set.contains(args[0]) )
		{
			return true;
		}
		return false;
	}

	// @overrides
	public String getName()
	{
		return "MemberOf";
	}

}
