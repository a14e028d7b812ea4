/*
 * Tests whether a VAT number has a plausible format for a country by checking its length and which
 * characters are digits or upper-case letters at fixed positions. computeValue expects exactly two
 * arguments: the country code, then the number. The code resolves the country to an
 * ISO2CountryCode, allowing "EL" for Greece, and then branches to that country's rules. Apart from
 * a divisibility test for Slovakia, no check digits are verified. Any unresolved country, unlisted
 * country, null argument or unmatched length yields false.
 */
package it.jrc.lt.regexpfs.booleanOperator;

import selritor.util.language.ISO2CountryCode;
import selritor.util.strings.StringFunctions;

/**
 * Checks whether a VAT number has a valid format for the given country code.
 *
 */
public class ValidVAT extends BooleanOperator {

    @Override
    public String getName() {
        return "ValidVAT";
    }

    @Override
    public boolean computeValue(String[] args) {
        // A null array, or one with other than two elements, is rejected before any element is
        // read.
        if (args == null) {
            return false;
        }
        if (args.length != 2) {
            return false;
        }
        String country = args[0];
        String number = args[1];
        // If either argument is null, control falls to the final else and returns false.
        if (country != null && number != null) {
            int len = number.length();
            // Shorter numbers are rejected before any case runs. Every case also tests its own
            // length before calling charAt or substring, so those calls stay within bounds.
            if (len < 2) {
                return false;
            }
            // A code the lookup cannot resolve comes back null. "EL" is the only such code that is
            // still accepted; any other unresolved code returns false.
            ISO2CountryCode myCountry = ISO2CountryCode.getCountryCode(country);
            if (myCountry == null) {
                // "EL" is the VAT prefix used for Greece
                if (country.compareTo("EL") == 0) {
                    myCountry = ISO2CountryCode.GREECE;
                } else {
                    return false;
                }
            }
            // Each case returns only when its length rule matches. Otherwise it breaks to the
            // final return false, which is also where countries without a case end up.
            switch (myCountry) {

                case AUSTRIA:
                    if (len == 9) {
                        // Requires 'U' followed by eight digits, for example "U12345678".
                        if (number.charAt(0) != 'U') {
                            return false;
                        } else {
                            return StringFunctions.onlyLatinDigits(number.substring(1));
                        }
                    }
                    break;


                case BELGIUM:
                    if (len == 10) {
                        // Requires ten digits with a leading 0 or 1, so "0123456789" passes and
                        // "2123456789" fails.
                        if (number.charAt(0) != '0' && number.charAt(0) != '1') {
                            return false;
                        } else {
                            return StringFunctions.onlyLatinDigits(number);
                        }
                    }
                    break;

                case BULGARIA:
                    if (len == 8 || len == 9) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case CROATIA:
                    if (len == 11) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case CYPRUS:
                    // Requires eight digits followed by an upper-case letter at index 8.
                    if (len == 9 && StringFunctions.isUpperCaseLatin(number.charAt(8))) {
                        return StringFunctions.onlyLatinDigits(number.substring(0, 8));
                    }
                    break;

                case CZECH_REPUBLIC:
                    if (len >= 8 && len <= 10) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case DENMARK:
                    if (len == 8) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;


                case ESTONIA:
                    if (len == 9) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;


                case FINLAND:
                    if (len == 8) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case FRANCE:
                    // Only the last nine characters must be digits; the first two are not checked
                    // at all.
                    if (len == 11) {
                        return StringFunctions.onlyLatinDigits(number.substring(2));
                    }
                    break;

                case GERMANY:
                    if (len == 9) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;


                case GREECE:
                    if (len == 9) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case HUNGARY:
                    if (len == 8) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case IRELAND:
                    if (len == 8 || len == 9) {
                        // Requires seven digits and an upper-case letter at index 7. A
                        // nine-character number also needs a second upper-case letter at index 8,
                        // so both "1234567T" and "1234567WA" pass.
                        if (StringFunctions.onlyLatinDigits(number.substring(0, 7))
                                && StringFunctions.isUpperCaseLatin(number.charAt(7))) {
                            if (len == 9) {
                                return StringFunctions.isUpperCaseLatin(number.charAt(8));
                            } else {
                                return true;
                            }
                        }
                    }
                    break;


                case ITALY:
                    if (len == 11) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case LATVIA:
                    if (len == 11) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case LITHUANIA:
                    if (len == 9 || len == 12) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case LUXEMBOURG:
                    if (len == 8) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case MALTA:
                    if (len == 8) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;
                case NETHERLANDS:
                    if (len == 12) {
                        // Requires nine digits, then 'B' at index 9, then two digits, as in
                        // "123456789B01". If any of these checks fails, control reaches the break
                        // and returns false.
                        if (number.charAt(9) == 'B') {
                            if (StringFunctions.onlyLatinDigits(number.substring(10))) {
                                return StringFunctions.onlyLatinDigits(number.substring(0, 9));
                            }
                        }
                    }
                    break;

                case POLAND:
                    if (len == 10) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;


                case PORTUGAL:
                    if (len == 9) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case ROMANIA:
                    // The lower bound repeats the earlier two-character guard, so any run of 2 to
                    // 10 digits is accepted.
                    if (len >= 2 && len <= 10) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;


                case SLOVAKIA:
                    // Requires ten digits forming a multiple of 11. For example, 1234567895 = 11 ×
                    // 112233445 passes, while 1234567890 fails.
                    if (len == 10) {
                        if (StringFunctions.onlyLatinDigits(number)) {
                            // The digit check runs first, so parsing cannot fail. Ten digits at
                            // most 9,999,999,999 fit easily within a long.
                            long num = Long.parseLong(number);
                            if (num % 11 == 0) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                    break;

                case SLOVENIA:
                    if (len == 8) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case SPAIN:
                    if (len == 9) {
                        // Only indices 1 through 7 must be digits; the first and last characters
                        // are unchecked. For example, "X1234567L" passes.
                        return StringFunctions.onlyLatinDigits(number.substring(1, 8));
                    }
                    break;

                case SWEDEN:
                    if (len == 12) {
                        return StringFunctions.onlyLatinDigits(number);
                    }
                    break;

                case UNITED_KINGDOM:
                    // Accepts nine or twelve digits. It also accepts a five-character form in
                    // which the prefix "GD" or "HA" is followed by three digits, such as "GD123".
                    if (len == 9 || len == 12) {
                        return StringFunctions.onlyLatinDigits(number);
                    } else if (len == 5) {
                        String extraCode = number.substring(0, 2);
                        if (extraCode.compareTo("GD") == 0) {
                            return StringFunctions.onlyLatinDigits(number.substring(2));
                        } else if (extraCode.compareTo("HA") == 0) {
                            return StringFunctions.onlyLatinDigits(number.substring(2));
                        }
                    }
                    break;


            }

            return false;
        } else {
            return false;
        }
    }
}
