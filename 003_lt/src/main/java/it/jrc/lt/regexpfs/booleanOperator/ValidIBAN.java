package it.jrc.lt.regexpfs.booleanOperator;

import java.math.BigInteger;
import java.util.HashMap;

import selritor.util.language.ISO2CountryCode;
import selritor.util.strings.StringFunctions;

/**
 * it/jrc/lt/regexpfs/booleanOperator/ValidIBAN.java
 *
 * Encapsulates a single verification rule of a numerical entity based on the
 * international bank account number (IBAN) rules
 *
 */

public class ValidIBAN extends BooleanOperator {

	// Here we implement the abstract method getName
	@Override
	public String getName() {
		return "ValidIBAN";
	}
	
	/**
	 * Per-country rule: an optional fixed pair of check digits and a BBAN pattern. The pattern's
	 * length is the exact BBAN length required.
	 */
	private final class IBANCountryFormat {
		char[] check_digit;
		int length;
		char[] format;
		
		IBANCountryFormat(String check_digit, String format) {
			this.check_digit = check_digit.toCharArray();
			this.format = format.toCharArray();
			this.length = format.length();
		}
		
	}


	/**
	 * Static, but it is rebuilt each time a ValidIBAN is constructed, so every instance shares the
	 * last table built.
	 */
	private static HashMap<ISO2CountryCode, IBANCountryFormat>IBAN_Format;
	
	
	// Initialize static structure
	public ValidIBAN() {

		// Countries left out of this table are always rejected by validateIBAN.
		IBAN_Format = new HashMap<ISO2CountryCode, IBANCountryFormat>();

		IBAN_Format.put(ISO2CountryCode.ANDORRA, new IBANCountryFormat("", "nnnnnnnncccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.ALBANIA, new IBANCountryFormat("", "nnnnnnnncccccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.AUSTRIA, new IBANCountryFormat("", "nnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.AZERBAIJAN, new IBANCountryFormat("", "ccccnnnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.BELGIUM, new IBANCountryFormat("", "nnnnnnnnnnnn"));	
		// A non-empty first argument fixes the two IBAN check digits for that country, so any
		// other pair is rejected.
		IBAN_Format.put(ISO2CountryCode.BOSNIA_AND_HERZEGOVINA, new IBANCountryFormat("39", "nnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.BRAZIL, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnnnnnnnac"));
		IBAN_Format.put(ISO2CountryCode.BAHRAIN, new IBANCountryFormat("", "aaaacccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.BULGARIA, new IBANCountryFormat("", "aaaannnnnncccccccc"));
		IBAN_Format.put(ISO2CountryCode.COSTA_RICA, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.CROATIA, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.CYPRUS, new IBANCountryFormat("", "nnnnnnnncccccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.CZECH_REPUBLIC, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.DENMARK, new IBANCountryFormat("", "nnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.DOMINICAN_REPUBLIC, new IBANCountryFormat("", "aaaannnnnnnnnnnnnnnnnnnn"));	
		IBAN_Format.put(ISO2CountryCode.EAST_TIMOR, new IBANCountryFormat("38", "nnnnnnnnnnnnnnnnnnn"));	
		IBAN_Format.put(ISO2CountryCode.ESTONIA, new IBANCountryFormat("", "nnnnnnnnnnnnnnnn"));	
		IBAN_Format.put(ISO2CountryCode.FAROE_ISLANDS, new IBANCountryFormat("", "nnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.FINLAND, new IBANCountryFormat("", "nnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.FRANCE, new IBANCountryFormat("", "nnnnnnnnnncccccccccccnn"));
		IBAN_Format.put(ISO2CountryCode.GEORGIA, new IBANCountryFormat("", "ccnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.GERMANY, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.GIBRALTAR, new IBANCountryFormat("", "aaaaccccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.GREECE, new IBANCountryFormat("", "nnnnnnncccccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.GREENLAND, new IBANCountryFormat("", "nnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.GUATEMALA, new IBANCountryFormat("", "cccccccccccccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.HUNGARY, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnnnnnnnn"));	
		IBAN_Format.put(ISO2CountryCode.ICELAND, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnnnnnn"));	
		IBAN_Format.put(ISO2CountryCode.IRELAND, new IBANCountryFormat("", "ccccnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.ISRAEL, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.ITALY, new IBANCountryFormat("", "annnnnnnnnncccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.JORDAN, new IBANCountryFormat("", "aaaannnnnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.KAZAKHSTAN, new IBANCountryFormat("", "nnnccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.KOSOVO, new IBANCountryFormat("", "nnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.KUWAIT, new IBANCountryFormat("", "aaaacccccccccccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.LATVIA, new IBANCountryFormat("", "aaaaccccccccccccc"));		
		IBAN_Format.put(ISO2CountryCode.LEBANON, new IBANCountryFormat("", "nnnncccccccccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.LIECHTENSTEIN, new IBANCountryFormat("", "nnnnncccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.LITHUANIA, new IBANCountryFormat("", "nnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.LUXEMBOURG, new IBANCountryFormat("", "nnnccccccccccccc"));	
		IBAN_Format.put(ISO2CountryCode.MACEDONIA, new IBANCountryFormat("07", "nnnccccccccccnn"));	
		IBAN_Format.put(ISO2CountryCode.MALTA, new IBANCountryFormat("", "aaaannnnncccccccccccccccccc"));	
		IBAN_Format.put(ISO2CountryCode.MAURITANIA, new IBANCountryFormat("13", "nnnnnnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.MAURITIUS, new IBANCountryFormat("", "aaaannnnnnnnnnnnnnnnnnnaaa"));
		IBAN_Format.put(ISO2CountryCode.MONACO, new IBANCountryFormat("", "nnnnnnnnnncccccccccccnn"));	
		IBAN_Format.put(ISO2CountryCode.MOLDOVA, new IBANCountryFormat("", "cccccccccccccccccccc"));	
		IBAN_Format.put(ISO2CountryCode.MONTENEGRO, new IBANCountryFormat("25", "nnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.NETHERLANDS, new IBANCountryFormat("", "aaaannnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.NORWAY, new IBANCountryFormat("", "nnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.PAKISTAN, new IBANCountryFormat("", "ccccnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.PALESTINE, new IBANCountryFormat("", "ccccnnnnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.POLAND, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.PORTUGAL, new IBANCountryFormat("50", "nnnnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.QUATAR, new IBANCountryFormat("", "aaaaccccccccccccccccccccc"));	
		IBAN_Format.put(ISO2CountryCode.ROMANIA, new IBANCountryFormat("", "aaaacccccccccccccccc"));	
		IBAN_Format.put(ISO2CountryCode.SAN_MARINO, new IBANCountryFormat("", "annnnnnnnnncccccccccccc"));	
		IBAN_Format.put(ISO2CountryCode.SAUDI_ARABIA, new IBANCountryFormat("", "nncccccccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.SERBIA, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.SLOVAKIA, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnnnn"));	
		IBAN_Format.put(ISO2CountryCode.SLOVENIA, new IBANCountryFormat("56", "nnnnnnnnnnnnnnn"));	
		IBAN_Format.put(ISO2CountryCode.SPAIN, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnnnn"));	
		IBAN_Format.put(ISO2CountryCode.SWEDEN, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.SWITZERLAND, new IBANCountryFormat("", "nnnnncccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.TUNISIA, new IBANCountryFormat("59", "nnnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.TURKEY, new IBANCountryFormat("", "nnnnnccccccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.UNITED_ARAB_EMIRATES, new IBANCountryFormat("", "nnnnnnnnnnnnnnnnnnn"));	
		IBAN_Format.put(ISO2CountryCode.UNITED_KINGDOM, new IBANCountryFormat("", "aaaannnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.VIRGIN_ISLANDS_BRITISH, new IBANCountryFormat("", "ccccnnnnnnnnnnnnnnnn"));	


	}	

	
	// The BBAN format of each country uses the following codes :
	// a = Upper case latin character
	// n = Latin digit
	// c = Latin letter or digit
	// A non-empty check_digit means the IBAN check digits are fixed for that country.
	
	private boolean validateIBAN(ISO2CountryCode myCountry, String check_digits, String bban) {
		
		// Structure to check the IBAN input format
		IBANCountryFormat myFormat;
		char inputC, formatC;
		
		// An unrecognised country code gives null and the IBAN is rejected.
		if(myCountry == null)
			return false;
		
		// We get the country format from the hashmap
		myFormat =  IBAN_Format.get(myCountry);
		
		if (myFormat == null)
			return false;
			
		// TODO: consider to do all the checks here at the same time as the String of digits
		// We check the length consistency
		int len = bban.length();
		
		// If length of bank code is not correct
		if (myFormat.length != len)
			return false;
		
		// Now we check the format correctness
		// In case we have check digits, we verify those first
		if(myFormat.check_digit.length > 0) {
			// In case there are no enough input check digits
			if(check_digits.length() != 2)
				return false;

			// Both check digits must match the fixed pair exactly, character by character.
			if( (check_digits.charAt(0) != myFormat.check_digit[0]) || 
				check_digits.charAt(1) != myFormat.check_digit[1])
				return false;
		}
		
		// The length was checked above, so format[i] cannot go out of range here.
		for(int i=0; i< len; i++) {
			inputC = bban.charAt(i);
			formatC = myFormat.format[i];
			
			switch (formatC) {
			case 'a':
				if (!StringFunctions.isUpperCaseLatin(inputC))
					return false; 
				break;
			case 'c':
				if( !StringFunctions.isLatinLettersOrDigits(inputC))
					return false;
				break;
			case 'n':
				if(!StringFunctions.isLatinDigit(inputC))
					return false;
				break;

			// Only 'a', 'n' and 'c' appear in the table, so any other pattern character accepts
			// every input character.
			default:
				break;
			}
		}
		
		return true;
	}
	
	/**
	 * Assumes country has at least two characters and the BBAN holds only Latin letters and
	 * digits. validateIBAN enforces both before computeValue calls this.
	 */
	boolean modulo97Test(String country, String check_digits, String bban) {
		
		StringBuffer sB = new StringBuffer();
		char c;
		
		int len = bban.length();
		
		// First we reformat all characters
		for(int i=0; i<len; i++) {
			c = bban.charAt(i);
			
			// If it is a digit we just put it there
			if(StringFunctions.isLatinDigit(c))
				sB.append(c);
			// In case it is a character we put the corresponding number to
			// that letter in the alphabet (i.e. 10 = A, 35 = Z etc...)
			else {
				// Letters map to their alphabet position plus 10 after upper-casing, so 'A' (65)
				// gives 10 and 'z' gives 35. Each letter adds two decimal digits to the number.
				sB.append((Character.toUpperCase(c) - 65) + 10);
			}
				
		}
		
		// Then we add the country numerical code equivalent
		// First letter
		sB.append((country.charAt(0) - 65 ) + 10);
		// Second letter
		sB.append((country.charAt(1) - 65 ) + 10);
		// Here we concatenate the check number
		sB.append(check_digits);
		
		// Then we create our number
		BigInteger myIban;
		try {
			myIban = new BigInteger(sB.toString());
		} catch (NumberFormatException e) {
			return false;
		}
		
		// The account passes only when the rearranged number mod 97 equals 1. BigInteger is needed
		// because the string can be far longer than a long can hold.
		if(myIban.remainder(BigInteger.valueOf(97)).intValue() == 1)
			return true;
		
		return false;
	}

	
	@Override
	public boolean computeValue(String[] args) {
		String country, check_digits, bban;
		
		if(args == null)
			return false;
		
		if(args.length != 3)
			return false;
		
		// Here we assign the inputs
		country = args[0];
		check_digits = args[1];
		bban = args[2];
		
		// Check that input is not null
		if(country == null || check_digits == null || bban == null)
			return false;
		
		//TODO: here we have to trim the parameters since they 
		// may have spaces added below or on the right
		
		// In case the validation of the entire iban gives a negative result
		if(!validateIBAN(ISO2CountryCode.getCountryCode(country),check_digits,bban) )
			return false;

		// Then we do the modulo 97 arithmetic test
		return modulo97Test(country,check_digits,bban);
		
	}

}
