/*
 * Lowers a maximum by the reciprocal of the first argument's absolute value without going below
 * the given minimum, and returns the result as a string; a null array or wrong arity yields "0".
 */
package it.jrc.lt.regexpfs.funop;

import org.apache.log4j.Logger;

public class DiscountRelevance extends FunctionalOperator 
{
	private static final Logger log = Logger.getLogger(DiscountRelevance.class);

	// call: DiscountRelevance(<cls>,<min>,<max>)
	// computes max(min, max - (1/|cls|))
	@Override
	public String computeValue(String[] args)
	{
		String retVal="0";
		
		if (args == null) return retVal;
		if (args.length != 3)return retVal;

		Double cls = Double.valueOf(args[0]);
		Double min = Double.valueOf(args[1]);
		Double max = Double.valueOf(args[2]);

		// Example: cls 4, min 0.2, max 1 gives max(0.2, 1 - 0.25) = "0.75"; cls 0 makes 1/0
		// Infinity, so the minimum is returned.
		retVal=String.valueOf(Math.max(min.doubleValue(), max.doubleValue() - (1/Math.abs(cls.doubleValue()))));

		return retVal;
	}

    @Override
	public String getName()
	{
		return "DiscountRelevance";
	}
}
