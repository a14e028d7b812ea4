package it.jrc.lt.regexpfs.booleanOperator;

public class DoesNotContain extends BooleanOperator {
	
	
	public boolean computeValue(String[] args) {
		
		
		// The argument list must comprise exactly two strings
		if(args==null || args.length!=2){return false;}
		
		// If the first argument is null, then we can immediately
		// return true, as there is nothing to check.
		if(args[0]==null){return true;}
		
		
		// A null second argument forbids nothing
		if(args[1]==null){return true;}
		
		int numChars = args[1].length();
		// If any of the characters from the second string is contained in the first one, return false
		
		for(int i=0; i<numChars; i++){
			
			// The second argument is a set of forbidden characters, not a substring; for example
			// "abc" with "xz" is true, with "cx" false.
			if(args[0].indexOf(args[1].charAt(i))!=-1){return false;}
		}
		
		// Even the " symbol must not occur
		if(args[0].indexOf('\"')!=-1){return false;}
		
		
		return true;
		
	}

	
    public String getName(){
    	return "DoesNotContain";
    }
	
	
	
}
