package it.jrc.lt.regexpfs.booleanOperator;

/** Checks whether a string is a number from 0 to 24.
 *
 */

public class IsHourNumber extends BooleanOperator {
	
		public boolean computeValue(String[] args){
									
			// args must hold at least one element; null or empty text counts as valid. The range 0
			// to 24 is inclusive.
			if((args[0] != null) && (!args[0].equals(""))){
				try{
					int number = Integer.parseInt(args[0]);
					if((number < 0)|| (number > 24)){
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
		
		// return the name of the operator
	    public String getName(){
	    	return "IsHourNumber";
	    }

}
