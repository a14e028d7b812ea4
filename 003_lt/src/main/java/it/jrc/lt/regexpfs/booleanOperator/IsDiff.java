/*
 * True when the two arguments differ ignoring case, so "Rome" and "ROME" give false. A null first
 * argument gives true.
 */
package it.jrc.lt.regexpfs.booleanOperator;

public class IsDiff extends BooleanOperator {
	
	
	public boolean computeValue(String[] args) {
		
		
		if(args==null || args.length!=2){return false;}
		
		if(args[0]==null){return true;}
		
		
		if(args[0].equalsIgnoreCase(args[1])){return false;}
		
		return true;
		
	}
	
//	return the name of the operator
    public String getName(){
    	return "IsDiff";
    }
	
	
}
