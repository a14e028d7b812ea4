/*
 * Joins two first-name parts with a hyphen when the second is non-empty, otherwise returns the
 * first; a null first part, a null array or a wrong arity gives "".
 */
package it.jrc.lt.regexpfs.funop;

public class PersonFirstName extends FunctionalOperator
{
	@Override
	public String computeValue(String[] args)
	{
		if(args == null) return "";
		if(args.length != 2) return "";
        
        String first=args[0];
        String second=args[1];
        if(first == null) return "";
        if(second != null && second.length() > 0)
        {
        	return first + "-" + second;
        }
        else
        {
        	return first;          
        }
	}

    @Override
	public String getName()
	{
		return "PersonFirstName";
	}
}
