/*
 * Parses both arguments as doubles and is true only when the first is strictly greater. So "3.5"
 * and "3.5" give false.
 */
package it.jrc.lt.regexpfs.booleanOperator;

public class IsGreater extends BooleanOperator {
	
	public boolean computeValue(String[] args) {
		
		if(args==null){return false;}
		if(args.length!=2){return false;}
		
		if(args[0]==null||args[1]==null){return false;}
		if(args[0].length()<=0 || args[1].length()<=0){return false;}
		
		// Any parse error is caught here and gives false, so "abc" against "1" returns false.
		try {
			double first = Double.valueOf(args[0]);
			double second = Double.valueOf(args[1]);
			if(first>second){
				return true;
			} else {
				return false;
			}
			
		} catch(Exception e){
			return false;		}
		
		
		
	}
	
//	return the name of the operator
    public String getName(){
    	return "IsGreater";
    }
	
}
