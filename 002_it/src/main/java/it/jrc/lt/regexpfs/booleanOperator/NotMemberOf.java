package it.jrc.lt.regexpfs.booleanOperator;

import java.util.HashSet;
import java.util.Set;

/**
 * Return whether the first argument is not contained among the other arguments 
 */

public class NotMemberOf extends BooleanOperator {
	
	// @overrides
	public boolean computeValue(String[] args)
	{
		if ( args == null || args.length < 2 )
		{
			return false;
		}
		// A null or "-" first argument counts as not a member. An empty string is still compared
		// against the candidates.
		if ( args[0] == null || args[0].equals("-") )
		{
			return true;
		}
		
		Set<String> set = new HashSet<String>();
		
		for ( int i = 1; i < args.length; i++ )
		{
			// A null candidate gives false here too, just as in MemberOf.
			if ( null == args[i] )
			{
				return false;
			}
			set.add(args[i]);
		}
		if ( set.contains(args[0]) )
		{
			return false;
		}
		return true;
	}

	// @overrides
	public String getName()
	{
		return "NotMemberOf";
	}

}
