/*
 * Builds "first last" from base forms, falling back to the plain form and then the third form for
 * each part. If either part is still empty, the seventh argument is returned, and any arity other
 * than seven gives "".
 */
package it.jrc.lt.regexpfs.funop;

public class PersonBaseName extends FunctionalOperator {

	@Override
	public String computeValue(String[] args)
	{
		if (args == null)
			return "";
		if (args.length != 7)
			return "";
		
		String bfname = args[0];
		String fname = args[1];
		String gfname = args[2];
		String blname = args[3];
		String lname = args[4];
		String glname = args[5];
		String name = args[6];

		// fall back to the other forms when no base form is given
		if (bfname.equals(""))
			bfname = fname;
		if (bfname.equals(""))
			bfname = gfname;
		
		if (blname.equals(""))
			blname = lname;
		if (blname.equals(""))
			blname = glname;

		// Example: bfname "" and fname "A" with blname "B" gives "A B"; if the last-name slots are
		// all empty, name is returned instead.
		if (!bfname.equals("") && !blname.equals(""))
		{
			return (bfname + " " + blname);
		}

		return name;
	}

	@Override
	public String getName()
	{
		return "PersonBaseName";
	}
}
