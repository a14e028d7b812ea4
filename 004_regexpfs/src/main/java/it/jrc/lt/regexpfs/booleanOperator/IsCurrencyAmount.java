package it.jrc.lt.regexpfs.booleanOperator;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Recognizes amounts expressed as numbers, where the first character
 * is a currency sign. The rest must contain digits, dots or commas.
 */
public class IsCurrencyAmount extends BooleanOperator
{

  /**
   * The recognized currency signs
   */
  static String[] cur_signs = new String[]{
	"元", // (Yuan sign)
	"¥", // (Japanese yen sign)
	"₦", // (Naira Sign)
	"ლ", // (Lari_sign)
	"€",
	"$", 
	"₹", // (Indian rupee)
	"₪", // (hebrew Shekel sign)
	"عد", // Iraqi dinar sign
	"؋", // (Afghan sign)
	"₴", // (Hryvnia sign)
	"£", // (Pound sign)
	"₡",
	"₩", // won sign
	"zł", // Polish currency sign
	"₫", // (Dong sign)
	"лв", // (Lev sign)
	"\ufdfc", // Iran currency
	"₵", // Cedi sign
	"₨", // Rupee sign
	"රු", // (Sri Lanka sign)
	"₱"}; // (Peso sign)
  
  /**
   * Only the first char of the amount is looked up here. So entries of two chars, such as "zł" or
   * "лв", can never match.
   */
  static List<String> cur_sign_list = Arrays.asList(cur_signs);
  /**
   * lookingAt() needs a number with at least one digit right after the sign. So "€1,50" and
   * "$12abc" match, while "€abc" and "$x5" do not.
   */
  static Pattern number_pattern = Pattern.compile("[0-9\\.,]*[0-9][0-9\\.,]*"); 

  @Override
  public boolean computeValue(String[] args)
  {
	if( args==null || args.length!=1 )
	  return false;
	// A sign alone is rejected: at least one char must follow it.
	if( args[0]==null || args[0].length()<2 )
	  return false;
	if( cur_sign_list.contains(String.valueOf(args[0].charAt(0))) 
			&& number_pattern.matcher(args[0].substring(1)).lookingAt() ) 
	  return true;
	return false;
  }
  
  @Override
  public String getName()
  {
	return "IsCurrencyAmount";
  }
  
}
