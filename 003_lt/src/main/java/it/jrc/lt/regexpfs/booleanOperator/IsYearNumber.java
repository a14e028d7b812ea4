package it.jrc.lt.regexpfs.booleanOperator;

/** 
 * The boolean operator takes as an argument a single year string, e.g., "2008"
 * and returns true if the input is a four-digit representation of a year number
 * from the interval between 1900 and 2050. 
 * If empty String is provided, it will return false.
 * If no arguments are provided, it will return true.
 */
public class IsYearNumber extends BooleanOperator {	
	
	public boolean computeValue(String[] args) {
		// The four digit checks run before parsing, so parseInt only sees digits; the range is
		// 1900 to 2050 inclusive, e.g. 1899 and 2051 fail.
		if(args!=null)
			if(args[0].length()==4&&
				Character.isDigit(args[0].charAt(0))&&
				Character.isDigit(args[0].charAt(1))&&
				Character.isDigit(args[0].charAt(2))&&
				Character.isDigit(args[0].charAt(3))&&
				1899<Integer.parseInt(args[0])&&
				Integer.parseInt(args[0])<2051)
				return true;
			else return false;
		else return true;
	}
	
	public String getName() {return "IsYearNumber";}
	
}
