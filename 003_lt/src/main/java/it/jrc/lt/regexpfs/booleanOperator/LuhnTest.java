/*
 * Applies the Luhn checksum to a digit string after removing whitespace, and rejects input shorter
 * than twelve characters.
 */
package it.jrc.lt.regexpfs.booleanOperator;

import selritor.util.strings.StringFunctions;

public class LuhnTest extends BooleanOperator {

	public boolean computeValue(String[] args) {
		if(args==null) return false;
		if(args.length!=1) return false; 
		String number = StringFunctions.removeWhitespaces(args[0]);
		if(number==null) return false; 
		int len=number.length(); 
		if(len<12) return false; 
		int lastDigit=Character.getNumericValue(number.charAt(len-1));
		if(lastDigit<0) return false;
		int myDigit, count=0; 
		for(int i=0;i<(len-1);i++) {
			myDigit=Character.getNumericValue(number.charAt(len-2-i));
			// Doubling starts at the digit next to the check digit and skips every other one after
			// that, and results above 9 lose 9, so 7 becomes 14 and then 5.
			if((i%2)==0) {
				myDigit=myDigit*2;
				if(myDigit>9) myDigit=(myDigit-9);
			}
			count=count+myDigit;
		}
		if(((count+lastDigit)%10)==0) return true;
		else return false; 
	}
	
	public String getName() {return "LuhnTest";}

}
