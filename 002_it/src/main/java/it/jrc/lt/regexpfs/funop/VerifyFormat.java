/*
 * Guesses the order of a space-separated three-number date from which part has four characters and
 * which part exceeds 12, returning a layout name or an "unknown" label.
 */
package it.jrc.lt.regexpfs.funop;

public class VerifyFormat extends FunctionalOperator {

	@Override
	public String computeValue(String[] args) {
		
		String[] val_parts = args[0].split(" ");
		
		int val_part0 = Integer.parseInt(val_parts[0]);
		int val_part1 = Integer.parseInt(val_parts[1]);
		int val_part2 = Integer.parseInt(val_parts[2]);
		
		if (val_parts[2].length()==4) {
			// A value over 12 cannot be a month; e.g. "05 25 2010" gives "MMddyyyy", "25 05 2010"
			// gives "ddMMyyyy" and "05 06 2010" is ambiguous.
			if (val_part1 > 12) {
				return "MMddyyyy";
			} else if (val_part0 > 12) {
				
				return "ddMMyyyy";
			}
			else {
				return "unknown_yearlast";
			}
		} 
		else if (val_parts[0].length()==4) {
			if (val_part1 > 12) {
				return "yyyyddMM";
			} else if (val_part2 > 12) {
			
				return "yyyyMMdd";
			}
			else {
				return "unknown_yearfirst";
			}
		}
		 else  return "unknown";
	}

	@Override
	public String getName() {

		return "VerifyFormat";
	}

}
