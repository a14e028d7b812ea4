package it.jrc.lt.regexpfs.booleanOperator;

/**
 * Subclasses must sit in this package and have a public no-argument constructor, because
 * getInstance loads them by simple class name.
 */
public abstract  class BooleanOperator {	
	
	public abstract boolean computeValue(String[] args);
	/**
	 * getName
	 * Accessor for the name of the boolean operator
	 * @return String returns the name of the boolean operator
	 */	
	public abstract String getName();

	/**
	 * Loads and instantiates the operator class of the given name from this package
	 * @param name simple class name of the operator
	 * @return the operator, or null if it cannot be created
	 */
	public static BooleanOperator getInstance(String name) {
		BooleanOperator fOp  = null;
		if (name == null) return fOp;
			try{ 
				// Any failure, such as an unknown class, a class that is not a BooleanOperator, or
				// a constructor exception, yields null.
				Class operatorClass = Thread.currentThread().getContextClassLoader().loadClass("it.jrc.lt.regexpfs.booleanOperator."+name);      
				fOp  = (BooleanOperator) operatorClass.newInstance();
				}
				catch (Exception  e) {
					return null;
				}
		return fOp;
	}	
	
}
