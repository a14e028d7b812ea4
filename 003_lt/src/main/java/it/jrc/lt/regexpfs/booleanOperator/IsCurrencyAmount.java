package it.jrc.lt.regexpfs.booleanOperator;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**Checks whether the string starts with a currency sign that is immediately followed by a number.  
 */

public class IsCurrencyAmount extends BooleanOperator {
	
	//currency signs for many currencies
	static String[] cur_signs = 
	{"\u5143","\u00a5","\u20a6","\u10da","\u20ac","$", "\u20b9", "\u20aa", "\u0639\u062f","\u060b", "\u20b4", "\u00a3", "\u20a1", "\u20a9", "z\u0142", "\u20ab", "\u043b\u0432", "\ufdfc", "\u20b5", "\u20a8","\u0dbb\u0dd4", "\u20b1"};
	
	/**
	 * Only the first char is compared with this list, so two-character signs in it can never
	 * match.
	 */
	static List<String> cur_sign_list = Arrays.asList(cur_signs);
	
	//regex pattern for number format
	static Pattern number_pattern = Pattern.compile("[0-9\\.,]*[0-9][0-9\\.,]*");
	
	public boolean computeValue(String[] args) {
		
		if(args==null) {return false;}
		if(args.length!=1){return false;}
		
		if(args[0]==null||args[0].length()<2){return false;}
		
		// lookingAt() requires the number, with at least one digit, to start right after the sign.
		if(cur_sign_list.contains(String.valueOf(args[0].charAt(0))) 
				&& number_pattern.matcher(args[0].substring(1)).lookingAt()) {
			return true;
		}
		
		return false;
	}
//	return the name of the operator
    public String getName(){
    	return "IsCurrencyAmount";
    }

}
