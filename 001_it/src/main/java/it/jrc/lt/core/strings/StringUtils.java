/*
 * Static text helpers for language processing: whitespace, apostrophe and hyphen normalisation,
 * URL stripping, trimming punctuation at token edges, and checks on a token's first or last
 * character. Four boolean lookup tables, indexed by char value and filled once in the static
 * initialiser, mark characters that are non-content at a token's start or end, phrase ends and
 * sentence ends. The two normalisers chain the single-purpose replace methods in a fixed order.
 * The edge checks read the tables directly, so editing a table changes every method that reads it.
 */
package it.jrc.lt.core.strings;

import java.util.regex.Pattern;

public class StringUtils 
{   
	private static final Pattern WHITESPACES = Pattern.compile("\\s+");
	/**
	 * Straight apostrophe, backtick and right single quotation mark; each is rewritten to the
	 * straight apostrophe.
	 */
	private static final Pattern APOSTROPHEES = Pattern.compile("['`\u2019]");
	/**
	 * Soft hyphen, en dash and em dash; the plain hyphen-minus is left out because it is the
	 * replacement.
	 */
	private static final Pattern HYPHENS = Pattern.compile("[\u00ad\u2013\u2014]");
	
	//regex components of the urls
	private static final String	USER_CHARS_CLASS = "\\p{Alnum}._-~";
	private static final String	URL_CHARS_CLASS = "\\p{Alnum}.\u2026,%_=\\-+()\\[\\]\\*$~@!:/{}'\u201e\u201c\u00a9\u00ae\u2122&\\\\";
	private static final String	DOMAIN_PART = "([\\w\\-]+\\.)+([\\w\\-]+)|localhost";  
	/**
	 * Shared tail of the URL patterns, with named groups for userinfo, domain, port, path, params,
	 * query and ref; a domain is two or more dot-separated word parts or localhost, and a port has
	 * one to five digits.
	 */
	private static final String	URL_WITHOUT_PROTOCOL_PART = "((?<userinfo>[" + USER_CHARS_CLASS + "]+(:[" + USER_CHARS_CLASS + "]+)?)@)?(?<domain>" + DOMAIN_PART + ")(:(?<port>\\d{1,5}))?(/(?<path>[" + URL_CHARS_CLASS + "]*))?(;(?<params>[" + URL_CHARS_CLASS + ";]*))?(\\?(?<query>[" + URL_CHARS_CLASS + ";?]*))?(#(?<ref>[" + URL_CHARS_CLASS + ";?#]*))?";
	/**
	 * The protocol is optional here, so a bare dotted domain such as a.b also matches.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("(?<protocol>(https?:)?//)?" + URL_WITHOUT_PROTOCOL_PART,Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS); 
	private static final Pattern DOMAIN_PATTERN = Pattern.compile(DOMAIN_PART,Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS);
	private static final Pattern URL_PATTERN_FIND = Pattern.compile("(?<protocol>(https?://|www\\.))" +  URL_WITHOUT_PROTOCOL_PART,Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.UNICODE_CHARACTER_CLASS);
	
	/**
	 * Lookup tables indexed directly by a char; every entry starts false and only the characters
	 * set in the static block are true.
	 */
	private static final boolean	NON_CONTENT_INITIAL_CHARACTER[] = new boolean[65535];	
	private static final boolean	NON_CONTENT_FINAL_CHARACTER[]  = new boolean[65535];	
	private static final boolean	END_OF_PHRASE_MARKER[]  = new boolean[65535];	
	private static final boolean	END_OF_SENTENCE_MARKER[]  = new boolean[65535];	
	
	static 
	{
		// All initial false by default
		
		// Final false by default too
		NON_CONTENT_FINAL_CHARACTER['-']    = true;
		NON_CONTENT_FINAL_CHARACTER['\u00ad']   = true;
		NON_CONTENT_FINAL_CHARACTER['\u2013']   = true;
		NON_CONTENT_FINAL_CHARACTER['\u2014']   = true;
		NON_CONTENT_FINAL_CHARACTER[',']    = true;
		NON_CONTENT_FINAL_CHARACTER['\u201a']   = true;
		NON_CONTENT_FINAL_CHARACTER['.']    = true;
		NON_CONTENT_FINAL_CHARACTER[':']    = true;
		NON_CONTENT_FINAL_CHARACTER['\u2026']   = true;
		NON_CONTENT_FINAL_CHARACTER['`']    = true;
		NON_CONTENT_FINAL_CHARACTER['\u00b4']   = true;
		NON_CONTENT_FINAL_CHARACTER['\uff0c']   = true;
		NON_CONTENT_FINAL_CHARACTER[';']    = true;
		NON_CONTENT_FINAL_CHARACTER['?']    = true;
		NON_CONTENT_FINAL_CHARACTER['!']    = true;
		NON_CONTENT_FINAL_CHARACTER['\u00bf']   = true;
		NON_CONTENT_FINAL_CHARACTER['*']    = true;
		NON_CONTENT_FINAL_CHARACTER['|']    = true;
		NON_CONTENT_FINAL_CHARACTER['\u02dd']   = true;
		NON_CONTENT_FINAL_CHARACTER['[']    = true;
		NON_CONTENT_FINAL_CHARACTER['\"']   = true;
		NON_CONTENT_FINAL_CHARACTER['\'']   = true;
		NON_CONTENT_FINAL_CHARACTER['\u2019']   = true;
		NON_CONTENT_FINAL_CHARACTER['\u201d']   = true;
		NON_CONTENT_FINAL_CHARACTER['\u201c']   = true;
		NON_CONTENT_FINAL_CHARACTER['\u2018']   = true;
		NON_CONTENT_FINAL_CHARACTER['{']    = true;
		NON_CONTENT_FINAL_CHARACTER['(']    = true;
		NON_CONTENT_FINAL_CHARACTER[')']    = true;
		NON_CONTENT_FINAL_CHARACTER[']']    = true;
		NON_CONTENT_FINAL_CHARACTER['}']    = true;
		NON_CONTENT_FINAL_CHARACTER['>']    = true;
		NON_CONTENT_FINAL_CHARACTER['<']    = true;
		
		
		// Same marks as the final table except U+201A, which counts as non-content only at the end
		// of a token.
		NON_CONTENT_INITIAL_CHARACTER['-']   = true;
		NON_CONTENT_INITIAL_CHARACTER['\u00ad']   = true;
		NON_CONTENT_INITIAL_CHARACTER['\u2013']   = true;
		NON_CONTENT_INITIAL_CHARACTER['\u2014']   = true;
		NON_CONTENT_INITIAL_CHARACTER[',']   = true;
		NON_CONTENT_INITIAL_CHARACTER['\uff0c']  = true;
		NON_CONTENT_INITIAL_CHARACTER[';']   = true;
		NON_CONTENT_INITIAL_CHARACTER['.']   = true;
		NON_CONTENT_INITIAL_CHARACTER['\u2026']  = true;
		NON_CONTENT_INITIAL_CHARACTER[':']   = true;
		NON_CONTENT_INITIAL_CHARACTER['`']   = true;
		NON_CONTENT_INITIAL_CHARACTER['\u00b4']  = true;
		NON_CONTENT_INITIAL_CHARACTER['\u00bf']  = true;
		NON_CONTENT_INITIAL_CHARACTER['?']   = true;
		NON_CONTENT_INITIAL_CHARACTER['!']   = true;
		NON_CONTENT_INITIAL_CHARACTER['*']   = true;
		NON_CONTENT_INITIAL_CHARACTER['|']   = true;
		NON_CONTENT_INITIAL_CHARACTER['[']   = true;
		NON_CONTENT_INITIAL_CHARACTER['\"']  = true;
		NON_CONTENT_INITIAL_CHARACTER['\'']  = true;
		NON_CONTENT_INITIAL_CHARACTER['\u2019']  = true;
		NON_CONTENT_INITIAL_CHARACTER['\u201d']  = true;
		NON_CONTENT_INITIAL_CHARACTER['\u201c']  = true;
		NON_CONTENT_INITIAL_CHARACTER['\u2018']  = true;
		NON_CONTENT_INITIAL_CHARACTER['{']   = true;
		NON_CONTENT_INITIAL_CHARACTER['(']   = true;
		NON_CONTENT_INITIAL_CHARACTER[')']   = true;
		NON_CONTENT_INITIAL_CHARACTER[']']   = true;
		NON_CONTENT_INITIAL_CHARACTER['}']   = true;
		NON_CONTENT_INITIAL_CHARACTER['>']   = true;
		NON_CONTENT_INITIAL_CHARACTER['<']   = true;
		NON_CONTENT_INITIAL_CHARACTER['\u02dd']  = true; 
		
		// Phrase ends are punctuation plus closing brackets, the greater-than sign and some quote
		// marks; opening brackets and dashes are not phrase ends.
		END_OF_PHRASE_MARKER[',']  = true;
		END_OF_PHRASE_MARKER['\u201a'] = true;
		END_OF_PHRASE_MARKER['.']  = true;
		END_OF_PHRASE_MARKER[':']  = true;
		END_OF_PHRASE_MARKER['\u2026'] = true;
		END_OF_PHRASE_MARKER['\uff0c'] = true;
		END_OF_PHRASE_MARKER[';']  = true;
		END_OF_PHRASE_MARKER['?']  = true;
		END_OF_PHRASE_MARKER['!']  = true;
		END_OF_PHRASE_MARKER['\u00bf'] = true;
		END_OF_PHRASE_MARKER['\u02dd'] = true;
		END_OF_PHRASE_MARKER['\"'] = true;
		END_OF_PHRASE_MARKER['\''] = true;
		END_OF_PHRASE_MARKER['\u201d'] = true;
		END_OF_PHRASE_MARKER['\u201c'] = true;
		END_OF_PHRASE_MARKER[')']  = true;
		END_OF_PHRASE_MARKER[']']  = true;
		END_OF_PHRASE_MARKER['}']  = true;
		END_OF_PHRASE_MARKER['>']  = true;
	
		// Every sentence end is also a phrase end.
		END_OF_SENTENCE_MARKER['.'] = true;
		END_OF_SENTENCE_MARKER['?'] = true;
		END_OF_SENTENCE_MARKER['!'] = true;
		END_OF_SENTENCE_MARKER['\u00bf'] = true;
		END_OF_SENTENCE_MARKER['\u2026'] = true;		
	}
	
	
	/**
	 * Joins terms[start] through terms[end] inclusive with single spaces; for terms {a, b, c} with
	 * start 0 and end 1 the result is a b, and a start greater than end gives an empty string.
	 */
	public static String createSubstring(String[] terms, int start, int end)
	{
    	StringBuilder sB = new StringBuilder();
        for (int i=start; i<=end; i++)
        {
        	sB.append(terms[i]);
        	if (i < end)
        	{
        		sB.append(" ");
        	}
        }
        return sB.toString();
	}
	
	public static String removeUrls(String text)
	{
		return URL_PATTERN_FIND.matcher(text).replaceAll("").trim();
	}

	public static String normalizeApostrophees(String line)
	{
		return APOSTROPHEES.matcher(line).replaceAll("\'").trim();
	}

	public static String normalizeHyphens(String line)
	{
		return HYPHENS.matcher(line).replaceAll("-").trim();
	}

	/**
	 * Strips leading and trailing characters that are not considered content
	 * (punctuation, quotation marks, brackets and similar).
	 */
	public static String removeInitialAndFinalNonContentChars(String s)
	{

		// Null yields an empty string rather than an exception.
		if (s == null)
		{
			return "";
		} else
		{
			int len = s.length();
		
			int start = 0;
			int end = len - 1;
			char c;
			
			// Moves start past leading non-content characters; if every character is one, start
			// reaches len.
			while (start < len)
			{
				c = s.charAt(start);
				if (!NON_CONTENT_INITIAL_CHARACTER[c])
				{
					break;
				}
				start++;
			}
		
			// Moves end back over trailing non-content characters without crossing start, so a
			// one-character remainder is kept even when it is in the final table.
			while (end > start)
			{
				c = s.charAt(end);
				if (!NON_CONTENT_FINAL_CHARACTER[c])
				{
					break;
				}
				end--;
			}

			// Example: (Hello). gives start 1 and end 5, so Hello is returned; -- leaves start 2
			// and end 1, so the result is empty.
			if (start <= end)
			{
				return s.substring(start, end + 1);
			} else
			{
				return "";
			}		
		}
	}

	public static String simpleNormaliseText(String s)
	{
		if (s == null)
		{
			return "";
		}

		if (s.length() == 0)
		{
			return "";
		}
		
		s = s.trim().toLowerCase();
		s = removeUrls(s);
		s = normalizeApostrophees(s);
		s = normalizeHyphens(s);

		return WHITESPACES.matcher(s).replaceAll(" ");
	}	
	
	
	/**
	 * Same steps as simpleNormaliseText except that case and URLs are kept.
	 */
	public static String basicNormaliseText(String s)
	{

		if (s == null)
		{
			return "";
		}
		
		if (s.length() == 0)
		{
			return "";
		}
	
		s = s.trim();
		s = normalizeApostrophees(s);
		s = normalizeHyphens(s);
		return WHITESPACES.matcher(s).replaceAll(" ");
	}
	
	/**
	 * True when no character is a letter or digit, including for the empty string; null input
	 * throws NullPointerException.
	 */
	public static boolean containsOnlyNonAlphaNumeric(String s)
	{
		int len = s.length();
		
		for (int i=0; i<len; i++)
		{
			if ((Character.isLetter(s.charAt(i))) || (Character.isDigit(s.charAt(i))))
			{
				return false;
			}
		}		
		return true;
	}

	/**
	 * Digits do not count as letters, so 123 returns true.
	 */
	public static boolean containsNoLetters(String s)
	{
		int len = s.length();
		
		for (int i=0; i<len; i++)
		{
			if (Character.isLetter(s.charAt(i)))
			{
				return false;
			}
		}		
		return true;
	}
	
	/**
	 * Tests only the last character against the phrase-end table; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static boolean potentiallyUtteranceFinal(String s)
	{
		return END_OF_PHRASE_MARKER[s.charAt(s.length()-1)];
	}

	/**
	 * Reads the non-content-initial table, so a token that starts with a bracket, quote or dash
	 * counts as utterance-initial; empty input throws.
	 */
	public static boolean potentiallyUtteranceInitial(String s)
	{		
		return NON_CONTENT_INITIAL_CHARACTER[s.charAt(0)];
	}

	
	/**
	 * True only when the last character is a full stop, question mark, exclamation mark, inverted
	 * question mark or ellipsis.
	 */
	public static boolean potentiallySentenceFinal(String s)
	{
		return END_OF_SENTENCE_MARKER[s.charAt(s.length()-1)];
	}	
	
	/**
	 * Whole-word test: inputText must appear in phrase with a space on each side, at the start
	 * followed by a space, or at the end after a space. new in new york gives true, york in
	 * newyork gives false, and a phrase equal to inputText gives false.
	 */
	public static boolean isSubPhraseOf(String inputText, String phrase)
	{
		if ((phrase.indexOf(" " + inputText + " ") == -1) && 
			(!phrase.startsWith(inputText + " ")) &&	
			(!phrase.endsWith(" " + inputText)))
		{
			return false;
		}		
		return true;
	}
}
