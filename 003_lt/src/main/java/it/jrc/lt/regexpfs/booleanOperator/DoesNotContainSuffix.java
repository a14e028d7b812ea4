package it.jrc.lt.regexpfs.booleanOperator;

public class DoesNotContainSuffix extends BooleanOperator {
	
	public boolean computeValue(String[] args) {
		
		// It must have at least 2 arguments
		
		if(args==null){return false;}
		
		if(args.length<2){return false;}
		
		if(args[0]==null){return false;}
		
		if(args[0].length()<1){return false;}
		
		// The first argument is the string that is checked,
		// the second one the suffix it must not end with
		
		if(args[1]==null){return false;}
		
		
		// Here the second argument is a whole suffix string; an empty suffix always gives false.
		return !(args[0].endsWith(args[1]));
		
		
	}
	
//	return the name of the operator
    public String getName(){
    	return "DoesNotContainSuffix";
    }
	
	
}
