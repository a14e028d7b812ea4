/*
 * Tests whether day, month and year strings form a calendar date: computeValue strips whitespace,
 * parses each value to an integer and passes them to isValid, which checks the year range and then
 * the day against the month's length. A wrong argument count, a null argument or a parse failure
 * yields false.
 */
package it.jrc.lt.regexpfs.booleanOperator;

import selritor.util.strings.StringFunctions;

/** The boolean operator verifies whether its three String
 * arguments (day, month, year) actually represent a valid calendar date.  
 */
public class ValidDate extends BooleanOperator {	

	public String getName() {return "ValidDate";}
	
	public boolean computeValue(String[] args) {
		if(args!=null) {
			if(args.length!=3) {
				return false; 
			} else {
				String day =args[0]; 
				String month=args[1]; 
				String year=args[2];
				if(day==null||month==null||year==null) {
					return false; 
				} else {
					try {
						Integer dayInt=Integer.valueOf(StringFunctions.removeWhitespaces(day));
						Integer monthInt=Integer.valueOf(StringFunctions.removeWhitespaces(month));
						Integer yearInt=Integer.valueOf(StringFunctions.removeWhitespaces(year));			
						if(dayInt==null||monthInt==null||yearInt==null) {
							return false;
						} else {
							return this.isValid(dayInt,monthInt,yearInt);
						}
					} catch(Exception e) {return false;}
				}
			}
		} else {
			return false;
		}
	}	
	
	protected boolean isValid(int day, int month, int year) {
		// Only years 1 to 2999 are accepted.
		if(year<=0||year>=3000) return false;
		// standard months
		switch(month) { 
		  case 1:  case 3: case 5: case 7: case 8: 
		  case 10: case 12:
		    if(day<=31&&day>=1)
		    	return true; 
		    else
		    	return false; 
		  case 4:  case 6: case 9: case 11:
		    if(day<=30&&day>=1)
		    	return true; 
		    else
		    	return false; 
		  case 2: // February 
			  // A year divisible by 4, such as 2024, allows days 1 to 29; otherwise, as in 2023,
			  // day 29 is rejected.
			  if(year%4==0) {  				
				  if(day>29||day<1) 					  
					  return false; 
				  else
					  return true; 
				  
			  } else {
				  if(day>28||day<1) 
					  return false;					  
				  else
					  return true;  
			  }
		   // Month values outside 1 to 12 end here.
		   default: return false;
		}	
	}
}
