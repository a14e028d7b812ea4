package it.jrc.lt.regexpfs.funop;

import org.apache.log4j.Logger;

/**
 * Computes relevance after class and number of classes.
 */
public class DiscountRelevance extends FunctionalOperator {
	private static final Logger log = Logger.getLogger(DiscountRelevance.class);
	
	@Override
	public String computeValue(String[] args) {
		String retVal = "0";
		/*
		 * check args
		 */
		if ( null == args ) {
			return retVal;
		}
		
		if ( args.length != 3)  {
			return retVal;
		}
		// A non-numeric argument makes Double.valueOf throw NumberFormatException. A wrong
		// argument count returns "0".
		Double cls = Double.valueOf(args[0]);
		Double min = Double.valueOf(args[1]);
		Double max = Double.valueOf(args[2]);
		
		
		/*
		 * max - 1/|A|, but never less than min.
		 * The absolute value of A is used so that the relevance can only be reduced.
		 */
		// compute Relevance
		retVal = String.valueOf(Math.max(min,  max-(1/Math.abs(cls))));
		
		return retVal;
	}

	@Override
	public String getName() {
		return "DiscountRelevance";
	}

}
