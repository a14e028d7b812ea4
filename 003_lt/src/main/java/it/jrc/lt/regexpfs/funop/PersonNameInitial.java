/*
 * Turns each non-empty argument into an initial followed by a period, separated by spaces, e.g.
 * {"J", "", "R"} gives "J. R.".
 */
package it.jrc.lt.regexpfs.funop;

public class PersonNameInitial extends FunctionalOperator 
{
	public PersonNameInitial()
	{
	}
	
	public String computeValue(String[] args)
	{
		if (args == null)
			return "";
		int len = args.length;
		if (len < 1)
			return "";
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < len; i++)
		{
			if (args[i] != null && args[i].length() > 0)
			{
				result.append(args[i] + ".");
				if (i < len-1)
						result.append(" ");
			}
		}

		
		// Trimming removes the space left after the last initial when the arguments after it are
		// empty.
		return (result.toString().trim());
	}
	
	public String getName()
	{
		return "PersonNameInitial";
	}

}
