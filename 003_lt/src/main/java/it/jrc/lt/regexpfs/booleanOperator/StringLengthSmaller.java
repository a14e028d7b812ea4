package it.jrc.lt.regexpfs.booleanOperator;

/** Takes two String arguments, e.g., "abc" and "10",
 * and returns true if the length of the first input String
 * is smaller than the numeric value of the second input argument,
 * and false otherwise.
 */
public class StringLengthSmaller extends BooleanOperator {	
			
	public boolean computeValue(String[] args) {		
		if(args==null) return false;
		if(args.length!=2) return false;
		if(args[0]==null||args[1]==null) return false;
		if(args[0].length()<=0||args[1].length()<=0) {
			return false;
		} else {
			try {
				// The limit is parsed as a double, so "2.5" works. An empty first string gives
				// false even when the limit is positive; unparsable text also gives false.
				double first = Double.valueOf(args[0].length());
				double second = Double.valueOf(args[1]);
				if(first<second) return true;
				else return false;								
			} catch(Exception e) { return false; }
		}
	}

	public String getName() {return "StringLengthSmaller";}
	
}
