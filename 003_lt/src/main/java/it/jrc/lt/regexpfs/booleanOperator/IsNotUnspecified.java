package it.jrc.lt.regexpfs.booleanOperator;

/**
 * The boolean operator returns false if
 * its single String argument is an empty String.
 * Otherwise, it returns true. 
 */
public class IsNotUnspecified extends BooleanOperator {	
	
	/**
	 * Only the first argument is read; any further arguments are ignored.
	 */
	public boolean computeValue(String[] args) {		
		if(args[0].equals("")) 
			return false;		
		else return true;
	}
	
	public String getName() {
		return "IsNotUnspecified";
	}
}
