package it.jrc.lt.regexpfs.booleanOperator;

/** Takes as argument exactly two String arguments.
 * If one of the arguments is an empty String or the String "-",
 * it returns true.
 * If neither of the arguments is an empty String or the String "-":
 *   -- it returns true iff. the two input arguments are "identical" (String.equals==true). */
public class UnifiesWith extends BooleanOperator {		
			
	public boolean computeValue(String[] args) {		
		if(args==null) return false;
		if(args.length!=2) return false;
		if(args[0]==null||args[1]==null) return false;
		// An empty string or "-" on either side acts as a wildcard, so ("-", "x") is true.
		// Otherwise the comparison is exact and case-sensitive.
		if(args[0].equals("")||args[0].equals("-")||
			args[1].equals("")||args[1].equals("-")) {
			return true;
		} else {
			if(args[0].equals(args[1])) return true;
			else return false;
		}
	}
	
	public String getName() {return "UnifiesWith";}
}
