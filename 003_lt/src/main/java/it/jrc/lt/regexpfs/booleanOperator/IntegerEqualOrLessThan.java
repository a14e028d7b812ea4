/*
 * True when two integer strings satisfy first <= second, so "7" and "7" give true. A wrong
 * argument count, null or empty arguments, or a parse failure give false.
 */
package it.jrc.lt.regexpfs.booleanOperator;

import selritor.util.strings.StringFunctions;

public class IntegerEqualOrLessThan extends BooleanOperator {
	
	public boolean computeValue(String[] args) {
		
		if(args==null){return false;}
		if(args.length!=2){return false;}
		
		if(args[0]==null||args[1]==null){return false;}
		if(args[0].length()<=0 || args[1].length()<=0){return false;}
		
		try {
			// Each argument is passed through StringFunctions.removeWhitespaces before
			// Integer.valueOf is applied to it.
			int first = Integer.valueOf(StringFunctions.removeWhitespaces(args[0]));
			int second = Integer.valueOf(StringFunctions.removeWhitespaces(args[1]));
			if(first<=second){
				return true;
			} else {
				return false;
			}
			
		} catch(Exception e){
			return false;		}
		
		
		
	}
	
//	return the name of the operator
    public String getName(){
    	return "IntegerEqualsOrLessThan";
    }
	
}
