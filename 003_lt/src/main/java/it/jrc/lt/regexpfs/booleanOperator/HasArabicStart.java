package it.jrc.lt.regexpfs.booleanOperator;

public class HasArabicStart extends BooleanOperator {
	
	
	public boolean computeValue(String[] args) {
		
		// It must have at least one argument
		
		if(args==null){return false;}
		
		if(args.length<1){return false;}
		
		if(args[0]==null){return false;}
		
		if(args[0].length()<1){return false;}
		

		// The first argument must start with "al-" or "el-"
		if(!(args[0].startsWith("al-")||args[0].startsWith("el-"))){return false;}
		
		return true;
		
		
		
		
	}
	// return the name of the operator
    public String getName(){
    	return "HasArabicStart";
    }
}
