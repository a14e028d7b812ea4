/*
 * Decides whether an IBAN, given as country code, two check digits and BBAN in three separate
 * arguments, is acceptable. The constructor fills a static table that maps each supported country
 * to a fixed-position character pattern and, for some countries, a required pair of check digits.
 * computeValue runs the pattern check first and the mod-97 checksum only after it passes.
 * Countries without a table entry always give false.
 */
package it.jrc.lt.regexpfs.booleanOperator;

import java.math.BigInteger;
import java.util.HashMap;

import selritor.util.language.ISO2CountryCode;
import selritor.util.strings.StringFunctions;

public class ValidIBAN extends BooleanOperator {


	/**
	 * Shared by all instances but rebuilt by every constructor call; validateIBAN is only reached
	 * through an instance, so the table is always filled by the time it is read.
	 */
	private static HashMap<ISO2CountryCode, IBANCountryFormat> IBAN_Format;

	public ValidIBAN(){
		IBAN_Format = new HashMap<ISO2CountryCode, IBANCountryFormat>();
		// Each pattern letter checks one BBAN position (see the key above validateIBAN), so the
		// pattern length is the exact BBAN length required; a non-empty first argument fixes the
		// check digits for that country, as in the Bosnia and Herzegovina or Portugal entries.
		IBAN_Format.put(ISO2CountryCode.ANDORRA, new IBANCountryFormat("", "nnnnnnnncccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.ALBANIA, new IBANCountryFormat("", "nnnnnnnncccccccccccccccc"));
		IBAN_Format.put(ISO2CountryCode.AUSTRIA, new IBANCountryFormat("", "nnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.AZERBAIJAN, new IBANCountryFormat("", "ccccnnnnnnnnnnnnnnnnnnnn"));
		IBAN_Format.put(ISO2CountryCode.BELGIUM, new IBANCountryFormat("", "nnnnnnnnnnnn"));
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

	@Override
	public String getName() {
		return "ValidIBAN";
	}

	/**
	 * Per-country rule: check_digit is empty when any check digits may pass this step, otherwise
	 * the two characters they must equal; length caches the pattern length for direct comparison
	 * with the BBAN length.
	 */
	private final class IBANCountryFormat{
		char[] check_digit;
		int length;
		char[] format;

		IBANCountryFormat(String check_digit, String format){
			this.check_digit = check_digit.toCharArray();
			this.format = format.toCharArray();
			this.length = format.length();
		}
	}

	/*
	 * a = upper-case Latin letter
	 * c = Latin letter or digit
	 * n = digit
	 */
	private boolean validateIBAN(ISO2CountryCode myCountry, String check_digits, String bban){
		// A null country or a country with no table entry both give false.
		if(myCountry==null)
			return false;

		IBANCountryFormat myFormat = IBAN_Format.get(myCountry);
		if(myFormat==null)
			return false;

		int len=bban.length();
		// An exact length match is required, which also keeps format[i] in range for every BBAN
		// index in the loop below.
		if(myFormat.length!=len)
			return false;

		// Only countries with fixed check digits constrain them here; for the others the check
		// digits are left to modulo97Test, which rejects any that are not digits. Example: with
		// the Portugal entry "50" passes this step and "51" fails.
		if(myFormat.check_digit.length>0){
			if(check_digits.length()!=2)
				return false;

			if(check_digits.charAt(0)!=myFormat.check_digit[0]||
					check_digits.charAt(1)!=myFormat.check_digit[1])
				return false;
		}

		// Walks the BBAN and the pattern side by side and stops at the first character outside the
		// class its pattern letter demands; e.g. the Netherlands pattern needs four upper-case
		// letters and then only digits.
		for(int i=0; i<len; i++){
			char inputC = bban.charAt(i);
			char formatC = myFormat.format[i];

			switch(formatC){
			case 'a' :
				if(!StringFunctions.isUpperCaseLatin(inputC))
					return false;
				break;
			case 'c' :
				if(!StringFunctions.isLatinLettersOrDigits(inputC))
					return false;
				break;
			case 'n' :
				if(!StringFunctions.isLatinDigit(inputC))
					return false;
				break;
			default: 
				break;
			}
		}

		return true;
	}

	/**
	 * Builds one decimal string from the BBAN, then the two country letters, then the check
	 * digits, writing each letter as its alphabet position plus 10 (A=10, Z=35), and passes when
	 * that number leaves remainder 1 modulo 97. Example: BBAN "AB1", country "GB", check digits
	 * "82" give "10"+"11"+"1"+"16"+"11"+"82" = "10111161182".
	 */
	boolean modulo97Test(String country, String check_digits, String bban){
		StringBuffer sB = new StringBuffer();

		int len=bban.length();
		for(int i=0; i<len; i++){
			char c=bban.charAt(i);
			if(StringFunctions.isLatinDigit(c))
				sB.append(c);
			else
				sB.append((Character.toUpperCase(c)-'A')+10);
		}
		sB.append((country.charAt(0)-'A')+10);
		sB.append((country.charAt(1)-'A')+10);
		// Rejecting non-digit check digits here keeps them out of the BigInteger parse, which
		// would throw NumberFormatException on them.
		for(int i=0; i<check_digits.length(); i++){
			if(!StringFunctions.isLatinDigit(check_digits.charAt(i)))
				return false;
		}
		sB.append(check_digits);

		// BigInteger is needed because the string is usually longer than the 19 digits a long can
		// hold.
		BigInteger myIban = new BigInteger(sB.toString());

		return myIban.remainder(BigInteger.valueOf( 97)).intValue()==1;
	}

	/**
	 * Expects exactly three arguments in the order country code, check digits, BBAN; a null array,
	 * a wrong count or any null element gives false without throwing.
	 */
	@Override
	public boolean computeValue(String[] args) {
		if(args==null)
			return false;
		if(args.length!=3)
			return false;

		String country=args[0];
		String check_digits=args[1];
		String bban = args[2];

		if(country==null||check_digits==null||bban==null)
			return false;

		// Running the pattern check first means the checksum only sees a known country and a BBAN
		// of the right length made of allowed characters.
		if(!validateIBAN(ISO2CountryCode.getCountryCode(country), check_digits, bban))
			return false;

		return modulo97Test(country, check_digits, bban);
	}

}
