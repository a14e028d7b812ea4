package it.jrc.lt.regexpfs.booleanOperator;

/**
 * Implements the Boolean Operator for checking whether an administrative code
 * contains another one.
 */
public class AdminContains extends BooleanOperator {
	/**
	 * Compute the value to return from this boolean operator.
	 * AdminContains(container, contained)
	 * @param args
	 * @return true if args contain exactly two numbers and the low bits of the
	 * 		   second one (9, 16 or 24 bits, depending on the size of the first one)
	 * 		   are equal to the first one;
	 * 		   false otherwise
	 */
	@Override
	public boolean computeValue(String[] args) {

		/*
		 * check args
		 */
		if ( null == args ) {
			return false;
		}
		// Anything but exactly two values gives false. A non-numeric value makes Long.valueOf
		// throw NumberFormatException. A negative first value never matches, because the masked
		// second value is never negative.
		if ( args.length != 2 ) {
			return false;
		}
		
		// the width of the mask applied to the second value depends on the size of the first value
	    if (( Long.valueOf(args[0]) <= 511L ) && 
	        ((Long.valueOf(args[1]) & 0x1ffL) == Long.valueOf(args[0]))){
	          return true;
	    }
	    // A container from 512 to 65535 is compared with the low 16 bits. For example, container 5
	    // and contained 65541 (0x10005) give 65541 & 0x1ff = 5, so the result is true.
	    if (( Long.valueOf(args[0]) > 511L) && 
	        ( Long.valueOf(args[0]) <= 65535L) && 
	        ((Long.valueOf(args[1]) & 0xffffL) == Long.valueOf(args[0]))){
	          return true;
	    }
	    if (( Long.valueOf(args[0]) > 65535L) &&
	        ( Long.valueOf(args[0]) <= 16777215L) &&
	        ((Long.valueOf(args[1]) & 0xffffffL) == Long.valueOf(args[0]))){
	          return true;
	    }
	    
	    // A container above 16777215 is never matched.
	    return false;
	}


	@Override
	public String getName() {
		return "AdminContains";
	}

}
