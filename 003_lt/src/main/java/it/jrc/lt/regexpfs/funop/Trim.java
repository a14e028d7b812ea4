/*
 * Concatenates all arguments with every whitespace character removed, not only leading and
 * trailing ones, e.g. {" a b", "c "} gives "abc"; null entries are skipped.
 */
package it.jrc.lt.regexpfs.funop;

public class Trim extends FunctionalOperator 
{
	public Trim()
	{
		
	}
	
	public String computeValue(String[] args)
	{
		if (args == null)
			return "";
		
		StringBuffer s = new StringBuffer();
		
		int numArgs = args.length;
		for (int i=0; i<numArgs; i++)
		{
			if (args[i] != null && args[i].length() > 0)
			{
				int len = args[i].length();
				for (int j=0; j<len; j++)
				{
					char c = args[i].charAt(j);
					if (!Character.isWhitespace(c))
						s.append(c);
				}
			}
		}
		return s.toString();
	}

	public String getName()
	{
		return "Trim";
	}
}
