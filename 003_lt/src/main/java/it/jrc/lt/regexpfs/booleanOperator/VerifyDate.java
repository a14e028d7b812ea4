package it.jrc.lt.regexpfs.booleanOperator;

/**
 * 
 * it/jrc/lt/regexpfs/booleanOperator/VerifyDate.java
 * 
 * Checks that a space separated date of three numeric parts is a valid date.
 */

public class VerifyDate extends BooleanOperator {


	@Override
	public boolean computeValue(String[] arg) {
		try{
			//we assume that there are 2 or 4 digits for the 
			//first part : (day|year)
			//that there are 1 or 2 digits for the next part (month)
			//and that there are 1,2 or 4 digits for the last part (year|day)
            String[] val_parts = arg[0].split(" ");
            // Any count other than three parts is rejected.
            if(val_parts.length != 3) 
            	return false;
           
            // A part that is not numeric, or a null or missing arg[0], throws. The catch below
            // turns that into false.
            int val_part0 = Integer.parseInt(val_parts[0]);
            int val_part1 = Integer.parseInt(val_parts[1]);
            int val_part2 = Integer.parseInt(val_parts[2]);

            
            // first we try yyyy mm dd
            if ((val_parts[0].length() == 2 || val_parts[0].length() == 4) && 
            		(val_parts[1].length() <= 2) && 
            		val_parts[2].length() <= 2 ) {
				if(isValid(val_part0,val_part1, val_part2))
					return true;
				return false;
			} else if(((val_parts[2].length() == 2) || val_parts[2].length() == 4)&&
					val_parts[0].length() <= 2&& val_parts[1].length() <=2)
			{
				// then the year comes last: try mm dd yyyy, then dd mm yyyy
				if(isValid(val_part2, val_part0, val_part1))
					return true;
				if(!isValid(val_part2, val_part1, val_part0))
					return false;
				return true;
			}
		} catch ( Exception e){}
		// Part lengths that fit neither layout, such as a 3-digit part, are rejected.
		return false;
	}

	@Override
	public String getName() {
		return "VerifyDate";
	}
	/**
	 * Year must be 1..2999. Months outside 1..12 and days below 1 are rejected.
	 */
	protected boolean isValid(int year, int month, int day) {

        if (1 > year || year >= 3000) {
            return false;
        }

        switch (month) {
            case 2:
                // Every year divisible by 4 allows 29 February here, with no century exception.
                if (year % 4 == 0) {
                    return day <= 29&&1<=day;
                } else {
                    return day <= 28&&1<=day;
                }
            case 4:
            case 6:
            case 9:
            case 11:
                return day <= 30&&1<=day;
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return day <= 31&&1<=day;
            default:
                return false;
        }

    }
}
