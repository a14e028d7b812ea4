package it.jrc.lt.regexpfs.booleanOperator;

public class IsCapitalized extends BooleanOperator {
	
	public boolean computeValue(String[] args) {
		
		// It must have at least one argument
		
		if(args==null){return false;}
		
		if(args.length<1){return false;}
		
		if(args[0]==null){return false;}
		
		if(args[0].length()<1){return false;}
		
		// If the first character of the string is uppercase, it is capitalized.
		
		return Character.isUpperCase(args[0].charAt(0));
		
	}
	
//	return the name of the operator
    public String getName(){
    	return "IsCapitalized";
    }
	
}
