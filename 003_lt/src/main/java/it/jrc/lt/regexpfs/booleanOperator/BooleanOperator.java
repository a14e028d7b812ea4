/*
 * Base class for boolean tests on string arguments. getInstance loads a class from this package by
 * its simple name and creates it with its no-argument constructor.
 */
package it.jrc.lt.regexpfs.booleanOperator;

public abstract class BooleanOperator {
	
	public abstract boolean computeValue(String[] args);
	
	public abstract String getName();
	
	public static BooleanOperator getInstance(String name){
		BooleanOperator fOp = null;
		
		if(name!=null){
			try {
				
				// A null name, or any failure to load or cast the class, makes the method return
				// null.
				Class c = java.lang.Thread.currentThread().getContextClassLoader().loadClass("it.jrc.lt.regexpfs.booleanOperator."+name);
				
				fOp = (BooleanOperator)c.newInstance();
			} catch(Exception e){
				return null;
			}
		}
		
		return fOp;
		
	}
	
}
