/*
 * Checks that a VAT number has the length and character layout expected for its country, with no
 * checksum except for Slovakia. computeValue resolves the two-letter code, taking "EL" as Greece,
 * then switches on the country; each case returns the result of its last check directly. Any case
 * that breaks out of the switch, and any country not listed, ends at the final false.
 */
package it.jrc.lt.regexpfs.booleanOperator;

import selritor.util.language.ISO2CountryCode;
import selritor.util.strings.StringFunctions;

/*
 * A check is performed on the following structure:
 * 
 * country number
 * 
 * - country is a 2-letter country code
 * - number length and format depend on the country
 * 
 * Belgium = if length != 10, this identifier is not valid.
	First digit can be 0 or 1.
 * 
 * Cyprus = 8 numbers + 1 final letter
 * 
 * Ireland = 7 Numeric Characters followed by 1 or 2 Alpha (A - Z) Characters.
 * 
 * Lithuania = 9 or 12 digits
 * 
 * Romania = length does not contain country code, minimum 2, maximum 10
 * 
 * Sweden = length 12
 * 
 * United Kingdom = length 9 or 12, or GD/HA followed by 3 digits
 */

public class ValidVAT extends BooleanOperator {


	@Override
	public String getName() {
		return "ValidVAT";
	}

	/**
	 * Takes exactly two non-null arguments, country code then the number without its prefix;
	 * numbers shorter than two characters are rejected for every country.
	 */
	@Override
	public boolean computeValue(String[] args) {
		if(args==null)
			return false;
		if(args.length!=2)
			return false;

		String country=args[0];
		String number=args[1];

		if(country==null||number==null)
			return false;

		int len = number.length();
		if(len<2)
			return false;


		ISO2CountryCode myCountry = ISO2CountryCode.getCountryCode(country);
		if(myCountry==null){
			// "EL" is the VAT prefix used for Greece
			if(country.compareTo("EL")==0)
				myCountry = ISO2CountryCode.GREECE;
			else
				return false;
		}

		switch(myCountry){
		// Austria: nine characters, a literal 'U' followed by eight digits.
		case AUSTRIA:
				if (len != 9)
					break;
			if(number.charAt(0)!='U')
				return false;
			return StringFunctions.onlyLatinDigits(number.substring(1));
		case BELGIUM:
				if(len!=10)
					break;
			if(!(number.charAt(0)=='0'||number.charAt(0)=='1'))
				break;
			return StringFunctions.onlyLatinDigits(number);
		case BULGARIA:
			if(len!=8&&len!=9)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case CROATIA:
			if(len!=11)
				break;
			return StringFunctions.onlyLatinDigits(number);
		// Cyprus: eight digits then one upper-case letter at index 8.
		case CYPRUS:
			if(len!=9)
				break;
			if(!StringFunctions.isUpperCaseLatin(number.charAt(8)))
				break;
			return StringFunctions.onlyLatinDigits(number.substring(0, 8));
		case CZECH_REPUBLIC:
			if(len<8||len>10)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case DENMARK:
			if(len!=8)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case ESTONIA:
			if(len!=9)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case FINLAND:
			if(len!=8)
				break;
			return StringFunctions.onlyLatinDigits(number);
		// France: eleven characters, of which only the last nine must be digits; the first two are
		// not checked.
		case FRANCE:
			if(len!=11)
				break;
			return StringFunctions.onlyLatinDigits(number.substring(2));
		case GERMANY:
			if(len!=9)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case GREECE: 
			if(len!=9)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case HUNGARY:
			if(len!=8)
				break;
			return StringFunctions.onlyLatinDigits(number);
		// Ireland: seven digits and one upper-case letter, plus a second upper-case letter when
		// the length is 9.
		case IRELAND:
			if(len!=8&&len!=9)
				break;
			if(!StringFunctions.onlyLatinDigits(number.substring(0, 7)))
				break;
			if(!StringFunctions.isUpperCaseLatin(number.charAt(7)))
				break;
			if(len==9)
				return StringFunctions.isUpperCaseLatin(number.charAt(8));
			return true;
		case ITALY:
			if(len!=11)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case LATVIA:
			if(len!=11)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case LITHUANIA:
			if(len!=9&&len!=12)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case LUXEMBOURG:
			if(len!=8)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case MALTA:
			if(len!=8)
				break;
			return StringFunctions.onlyLatinDigits(number);
		// Netherlands: nine digits, a literal 'B' at index 9, then two digits.
		case NETHERLANDS:
			if(len!=12)
				break;
			if(number.charAt(9)!='B')
				break;
			if(!StringFunctions.onlyLatinDigits(number.substring(10)))
				break;
			return StringFunctions.onlyLatinDigits(number.substring(0, 9));
		case POLAND:
			if(len!=10)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case PORTUGAL:
			if(len!=9)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case ROMANIA:
			if(len<2||len>10)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case SLOVAKIA:
			if(len!=10)
				break;
			if(!StringFunctions.onlyLatinDigits(number))
				break;
			// Ten digits always fit in a long, so parseLong cannot overflow here; the value must
			// be a multiple of 11, e.g. 1111111111 = 11 x 101010101 passes.
			long num = Long.parseLong(number);
			return (num%11==0);
		case SLOVENIA:
			if(len!=8)
				break;
			return StringFunctions.onlyLatinDigits(number);
		case SPAIN:
			// Spain: nine characters where only indices 1 to 7 must be digits; neither the first
			// nor the last character is checked.
			if(len!=9)
				break;
			return StringFunctions.onlyLatinDigits(number.substring(1, 8));
		case SWEDEN:
			if(len!=12)
				break;
			return StringFunctions.onlyLatinDigits(number);
		// United Kingdom: 9 or 12 digits, or exactly five characters made of the prefix GD or HA
		// followed by three digits.
		case UNITED_KINGDOM:
			if (len==9||len==12)
				return StringFunctions.onlyLatinDigits(number);
			if(len==5){
				String extraCode = number.substring(0, 2);
				if(extraCode.compareTo("GD")==0)
					return StringFunctions.onlyLatinDigits(number.substring(2));
				if(extraCode.compareTo("HA")==0)
					return StringFunctions.onlyLatinDigits(number.substring(2));
			}
			break;
		default:
			break;
		}

		return false;
	}
}
