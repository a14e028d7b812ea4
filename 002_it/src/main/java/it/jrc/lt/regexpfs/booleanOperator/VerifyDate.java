/*
 * Accepts a date written as three space-separated numbers, either year first as year month day, or
 * year last with the first two parts tried as month day and then as day month. isValid bounds the
 * year, month and day, treating every year divisible by 4 as leap.
 */
package it.jrc.lt.regexpfs.booleanOperator;

public class VerifyDate extends BooleanOperator{

	@Override
	public boolean computeValue(String[] arg) {		
		// Only arg[0] is read, and a non-integer part makes parseInt throw NumberFormatException.
		// Example: "31 12 2020" fails the year-first test because its last part has four
		// characters, so the year-last branch tries isValid(2020, 12, 31), which passes.
		String[] val_parts = arg[0].split(" ");
		if (val_parts.length==3){
			int val_part0 = Integer.parseInt(val_parts[0]);
			int val_part1 =	Integer.parseInt(val_parts[1]);
			int val_part2 =	Integer.parseInt(val_parts[2]);
			if(((val_parts[0].length()==2)||(val_parts[0].length()==4))&&val_parts[1].length()<=2&&val_parts[2].length()<=2){
				if(isValid(val_part0,val_part1,val_part2))
					return true;
			}
			else if(((val_parts[2].length()==2)||(val_parts[2].length()==4))&&val_parts[0].length()<=2&&val_parts[1].length()<=2){
				if(isValid(val_part2,val_part0,val_part1))
					return true;
				if(isValid(val_part2,val_part1,val_part0))
					return true;
			}
		}
		return false;
	}


	@Override
	public String getName() {
		return "VerifyDate";
	}

	protected boolean isValid(int year, int month, int day) {
		if((year > 0) && (year < 3000)) {
			switch(month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				if(day <= 31 && day >= 1) {
					return true;
				}
				break;
			case 2:
				if(year % 4 == 0) {
					if(day <= 29 && day >= 1) {
						return true;
					}
				}
				else {
					if(day <= 28 && day >= 1) {
						return true;
					}
				}
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				if(day <= 30 && day >= 1) {
					return true;
				}
			} 
		}
		return false;
	} 


}
