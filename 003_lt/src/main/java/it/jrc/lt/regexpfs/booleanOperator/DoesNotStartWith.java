package it.jrc.lt.regexpfs.booleanOperator;

public class DoesNotStartWith extends BooleanOperator {
	
	public boolean computeValue(String[] args) {
		
		// It must have at least 2 arguments
		
		if(args==null){return false;}
		
		if(args.length<2){return false;}
		
		if(args[0]==null){return false;}
		
		if(args[0].length()<1){return false;}
		
		if(args[1]==null){return false;}
		
		// The first character must differ from any character in the second string
		
		char first = args[0].charAt(0);
		
		String forbidden = args[1];
		
		int len = forbidden.length();
		
		for(int i=0; i<len; i++){
			if(first==forbidden.charAt(i)) return false;
		}
		
		
		return true;
		
		
		
		
	}
	
	//	return the name of the operator
    public String getName(){
    	return "DoesNotStartWith";
    }
}
