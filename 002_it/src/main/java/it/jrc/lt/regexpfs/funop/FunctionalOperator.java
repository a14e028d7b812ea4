/*
 * Base type for named string operators: a subclass maps an argument array to a string and reports
 * its name, and getInstance creates a subclass from its simple class name in this package.
 */
package it.jrc.lt.regexpfs.funop;

public abstract class FunctionalOperator
{
	public abstract String computeValue(String[] args);
	public abstract String getName();
	public static FunctionalOperator getInstance(String name)
	{
		FunctionalOperator fOp=null;
		if(name!=null) {
			try {
				Class clazz=Thread.currentThread().getContextClassLoader().loadClass("it.jrc.lt.regexpfs.funop." + name);
				fOp=(FunctionalOperator)clazz.newInstance();
			} catch(Exception e) {
				// Any exception thrown while loading, instantiating or casting the class yields
				// null instead of propagating.
				return null;
			}
		}
		return fOp;
	}
}
