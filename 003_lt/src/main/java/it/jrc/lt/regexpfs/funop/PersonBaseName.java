/*
 * Builds a person's base name by taking, for first and last name separately, the first non-empty
 * of three candidates in argument order and joining the two with one space; if either side stays
 * empty, the seventh argument is returned.
 */
package it.jrc.lt.regexpfs.funop;

public class PersonBaseName extends FunctionalOperator 
{
	
	public PersonBaseName()
	{
		
	}
	
	public String computeValue(String args[])
	{
		if (args == null)
		{
			return "";
		}
		if (args.length != 7)
		{
			return "";
		}
		String bfname = args[0];
		String fname = args[1];
		String gfname = args[2];
		
		String blname = args[3];
		String lname = args[4];
		String glname = args[5];

		String name = args[6];
		
		// equals is called on args[0] and args[3], so they must not be null.
		if (bfname.equals(""))
			bfname = fname;
		if (bfname.equals(""))
			bfname = gfname;
		if (blname.equals(""))
			blname = lname;
		if (blname.equals(""))
			blname = glname;
		if (bfname.equals("")||blname.equals(""))
			return name;
		else
			return bfname + " " + blname;
	}
	
	public String getName()
	{
		return "PersonBaseName";
	}

}
