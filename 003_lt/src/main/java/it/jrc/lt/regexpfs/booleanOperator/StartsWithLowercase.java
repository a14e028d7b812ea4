package it.jrc.lt.regexpfs.booleanOperator;

/** Returns true if the first character of the string argument 
 * is lower case. */
public class StartsWithLowercase extends BooleanOperator {
	
	/**
	 * A null, missing or empty first argument gives false; extra arguments are ignored.
	 */
	public boolean computeValue(String[] args) {		
		if(args==null) return false;
		if(args.length<1) return false;
		if(args[0]==null) return false;
		if(args[0].length()<1) return false;
		return Character.isLowerCase(args[0].charAt(0));
	}
	
	public String getName() {return "StartsWithLowercase";}
}
