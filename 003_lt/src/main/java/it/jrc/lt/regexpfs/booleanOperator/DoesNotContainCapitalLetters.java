package it.jrc.lt.regexpfs.booleanOperator;

public class DoesNotContainCapitalLetters extends BooleanOperator {
	
	
	public boolean computeValue(String[] args) {
		
		
		// The argument list must comprise exactly one string
		if(args==null || args.length!=1){return false;}
		
		// If the argument is null, then we can immediately
		// return true, as there is nothing to check.
		if(args[0]==null){return true;}
		
		
		int numChars = args[0].length();
		// If any of the characters is an uppercase letter, return false
		
		for(int i=0; i<numChars; i++){
			
			// Only characters Java classifies as uppercase count; digits and caseless scripts
			// pass.
			if(Character.isUpperCase(args[0].charAt(i))){return false;}
		}
		
		return true;
		
	}
	
//	return the name of the operator
    public String getName(){
    	return "DoesNotContainCapitalLetters";
    }
	
	
	
	
	
}
