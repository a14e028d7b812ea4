/*
 * True when the first argument parses as an integer from 0 to 60 inclusive, or when it is null or
 * empty. So "61" and "abc" give false.
 */
package it.jrc.lt.regexpfs.booleanOperator;

/**Checks whether a string is a number between 0 and 60
 *
 */

public class IsHexagesimalNumber extends BooleanOperator {
	
	public boolean computeValue(String[] args) throws java.lang.NumberFormatException {
		
		
		if((args[0] != null) && (!args[0].equals(""))){
			try{
				int number = Integer.parseInt(args[0]);
				if((number < 0) || (number > 60)){
					return false;
				}
				return true;
			}
			catch(java.lang.NumberFormatException e){
				return false;
			}
		}
		return true;
			
	}

    public String getName(){
    	return "IsHexagesimalNumber";
    }
	
	


}
