package selritor.util.strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import selritor.util.suffixarray.SuffixArray;

/**
 * Static helpers for comparing, testing and normalising strings, and for building and applying the
 * short "+" patterns that turn one word into another.
 */
public class StringFunctions {
	/************************************************************************************************/
	/************************************************************************************************/
	/**
	 * This is nested class for information about common substring
	 */
	/************************************************************************************************/
	public static class CommonSubstringInfo{
		int firstStart;
		int secondStart;
		int length;
		public static int UNDEFINED=-1;
		
		
		private CommonSubstringInfo() {
			super();
			this.firstStart = UNDEFINED;
			this.secondStart = UNDEFINED;
			length = 0;
		}
		
		private CommonSubstringInfo(int firstStart, int secondStart, int length){
			this.firstStart=firstStart;
			this.secondStart=secondStart;
			this.length=length;
		}
		
		public static CommonSubstringInfo createInstance(){
			return new CommonSubstringInfo();
		}
		
		public static CommonSubstringInfo createInstance(int firstStart, int secondStart, int length){
			return new CommonSubstringInfo(firstStart, secondStart, length);
		}
		
		public int getLength() {
			return length;
		}
		public int getFirstStringStart() {
			return firstStart;
		}
		public int getSecondStringStart() {
			return secondStart;
		}		
	}; //class CommonSubstringInfo
	/************************************************************************************************/

	
	/************************************************************************************************/
	/**
	 * This function computes (with a suffix array) the longest common substring of two strings,
	 * whose length is at least "minLen". It returns: (1) the beginning positions of the common substring
	 * in the two strings, and (2) its length.
	 */ 
	public static CommonSubstringInfo LongestCommonSubstringWithSuffixArray(String s1, String s2, int minLen){
		int lenFirst=s1.length();
		int lenSecond=s2.length();
		// The two separators keep any shared prefix from running across the end of s1 or s2, as
		// long as neither input contains the characters 0 or 1. Text positions below lenFirst are
		// in s1; positions above lenFirst are in s2, shifted by lenFirst+1.
		String text=s1+(char)0+s2+(char)1;
		SuffixArray sa=SuffixArray.createInstance(text);
		int N=sa.getLength();
		//
		int maxPos1=CommonSubstringInfo.UNDEFINED;
		int maxPos2=CommonSubstringInfo.UNDEFINED;
		int maxLen=0;
		int commonMin=N;
		//
		for(int i=0;i<N;i++){
			int next=sa.getSA(i);
			// Suffixes that start on a separator belong to neither input, so they are skipped.
			if(text.charAt(next)<=1){ // i.e. it is either (char)0 or (char)1.
				continue;
			}
			int lcp=sa.getLCP(i);
			if(lcp<minLen){
				continue;
			}
			// Equal lengths are not skipped: a run as long as the best so far can still replace it
			// if it starts earlier.
			if(lcp < maxLen){
				continue;
			}
			
			int previous=sa.getSA(i-1);
			// lenFirst and lenSecond act as "not found" markers. A position p in s2 maps to
			// p-lenFirst-1; for s1="ab", s2="xab", text position 4 maps to index 1 of s2.
			int newMin1=previous<lenFirst ? previous : lenFirst;
			int newMin2=previous>lenFirst ? previous-lenFirst-1 : lenSecond;

			int k=i;
			// Scans the whole run of neighbouring suffixes that share the same lcp and keeps the
			// smallest start found in each input.
			while((k<N)&&(sa.getLCP(k)==lcp)){ // all prefixes of the length "lcp"
				next=sa.getSA(k);
				newMin1 = next < lenFirst && next < newMin1 ? next : newMin1;
				newMin2 = next > lenFirst && (next-lenFirst-1) < newMin2 ? (next-lenFirst-1) : newMin2;
				k++;
			}
			// Jumps past the run so the for-loop increment lands on its first entry, k, and the
			// run is not scanned again.
			i=k-1;

			// A length counts only when the run holds a suffix from each input.
			if(newMin1<lenFirst && newMin2<lenSecond){ //if the position1 and position2 represent a common substring of length "lcp"
				// Among candidates of equal length, the one whose smaller start is earlier wins.
				int newCommonMin=newMin1<newMin2 ? newMin1 : newMin2;
				if(lcp>maxLen){ // lcp is longer than so far the maximal prefix
					maxPos1=newMin1;
					maxPos2=newMin2;
					maxLen=lcp;
					commonMin=newCommonMin;
				}
				else if(newCommonMin<commonMin){ // In this case the current prefix is as long as some prefix we found before, but the new one starts earlier
					maxPos1=newMin1;
					maxPos2=newMin2;
					maxLen=lcp;
					commonMin=newCommonMin;					
				}
			}
		} //END FOR 
		// With no qualifying substring this returns UNDEFINED, UNDEFINED, 0.
		return CommonSubstringInfo.createInstance(maxPos1, maxPos2, maxLen);
	}
	
	
	/**
	 * This function computes the longest common substring of two strings, and returns this substring.
	 */
	public static String LongestCommonSubstring(String s1, String s2) {
		// Dynamic programming with two rows. d[j] is the length of the common run ending at t1[i]
		// and t2[j], and p is the previous row, so memory is O(n) rather than O(m*n).
		char[] t1 = s1.toCharArray();
		char[] t2 = s2.toCharArray();
		int m = t1.length;
		int n = t2.length;

		int cost = 0;
		int maxLenSoFar = 0;
		int currentI = 0;
		int[] p = new int[n];
		int[] d = new int[n];

		for (int i = 0; i < m; i++) {
			for (int j = 0; j < n; j++) {
				if (t1[i] != t2[j]) {
					cost = 0;
				} else {
					// On the first row or column there is no diagonal cell to extend, so a match
					// starts a run of length 1.
					if (i == 0 || j == 0) {
						cost = 1;
					} else {
						cost = p[j - 1] + 1;
					}
				}
				d[j] = cost;
				// The strict ">" keeps the earliest longest run found. currentI is the exclusive
				// end in s1: for s1="xabc", s2="abd" the best run is 2, currentI is 3, and the
				// result is "ab".
				if (cost > maxLenSoFar) {
					maxLenSoFar = cost;
					currentI = i + 1;
				}
			}
			// Swapping the arrays reuses the old previous row as the next row to fill, so no new
			// array is allocated for each i.
			int[] swap = p;
			p = d;
			d = swap;
		}// End FOR : OF i
		// An empty input or no shared character gives "".
		return (maxLenSoFar > 0) ? s1.substring(currentI - maxLenSoFar, currentI) : "";
	}

	/**
	 * This function retruns the length of the longest common prefix of two strings
	 */
	public static int getLengthOfTheCommonPrefix(String s1, String s2){
		int minLen=Math.min(s1.length(),s2.length());
		for(int i=0;i<minLen;i++){
			if(s1.charAt(i) != s2.charAt(i)){
				return i;
			}
		}
		return minLen;
	}

	/**
	 * This function eliminates white spaces, such as SPACE, TAB, NEW LINE, from the string
	 */
	public static String removeWhitespaces(String s) {
		StringBuffer Result = new StringBuffer();
		int len = s.length();
		for (int j = 0; j < len; j++) {
			char c = s.charAt(j);
			if (!Character.isWhitespace(c)) {
				Result.append(c);
			}
		}
		return Result.toString();
	}

	/**
	 * This function removes from the string "s"  all characters which are in the string "charsToRemove"
	 */
	public static String removeChars(String s, String charsToRemove) {
		StringBuffer Result = new StringBuffer();
		// A null set returns s itself; otherwise a new string is built.
		if (charsToRemove == null) {
			return s; //nothing to remove
		}
		char[] ArraySym = charsToRemove.toCharArray(); //Faster access
		int skipLen = ArraySym.length;
		int len = s.length();
		char c;
		int k;
		for (int j = 0; j < len; j++) {
			c = s.charAt(j);
			for (k = 0; k < skipLen; k++) {
				if (c == ArraySym[k]) {
					break;
				}
			}
			if (k == skipLen) {	// c was not found among the characters to be eliminated
				Result.append(c);
			}
		}
		return Result.toString();
	}

	/**
	 * This function removes a selected character "x" from the string "s"
	 */
	public static String removeChar(String s, char x) {
		StringBuffer Result = new StringBuffer();
		int len = s.length();
		char c;
		for (int j = 0; j < len; j++) {
			c = s.charAt(j);
			if (c != x) {
				Result.append(c);
			}
		}
		return Result.toString();
	}

	/**
	 * This function tests whether the string "s" is composed only of Latin digits
	 */
	public static boolean onlyLatinDigits(String s) {
		// An empty string returns true here, as it does in the other "only" tests.
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if ((c < '0') || (c > '9')) {
				return false;
			}
		}
		return true;
	} // func

	/**
	 * This function tests whether the string "s" is made of a single upper-case letter, followed by a dot. 
	 */
	public static boolean isLetterFollowedByDot(String s) {
		int len = s.length();
		if (len != 2) {
			return false;
		}
		// Character.isUpperCase accepts capitals of any script, not just A-Z.
		if (Character.isUpperCase(s.charAt(0)) && s.charAt(1) == '.') {
			return true;
		}
		return false;
	} // func

	/**
	 * This function tests whether the string "s" represents a range between two  numbers
	 * identified with the scope symbol "-". 
	 */
	public static boolean isNumberRange(String s) {
		int len = s.length();
		int i = 0;
		for (; i < len; i++) {
			char c = s.charAt(i);
			if ((c < '0') || (c > '9')) {
				break;
			}
		}

		// At least one leading digit and at least one character after the digits are required.
		if ((i >= len) || (i <= 0)) {
			return false;
		}
		if (s.charAt(i) != '-' && s.charAt(i) != '\u2013') {
			return false;
		}

		if (++i < len) {
			for (; i < len; i++) {
				char c = s.charAt(i);
				if ((c < '0') || (c > '9')) {
					return false;
				}
			}
			return true;
		}
		return false;
	} // func

	/**
	 * This function tests if the string "s" starts with letters, followed by digits.
	 */
	public static boolean lettersFollowedByDigits(String s) {
		int len = s.length();
		int i = 0;
		for (; i < len; i++) {
			if (!Character.isLetter(s.charAt(i))) {
				break;
			}
		}

		// Letters of any script are accepted, but only Latin digits may follow.
		if ((i >= len) || (i <= 0)) {
			return false;
		}
		// At most one hyphen or en dash is skipped; a second one fails the digit test.
		if (s.charAt(i) == '-' || s.charAt(i) == '\u2013') {
			i++;
		} // One '-' symbol is permitted

		// Something must follow the letters: "AB-" gives false and "AB-12" gives true.
		if (i < len) {
			for (; i < len; i++) {
				if (!isLatinDigit(s.charAt(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	} // func

	/**
	 * This function tests if the string "s" starts with digits, followed by letters.
	 */
	public static boolean digitsFollowedByLetters(String s) {
		int len = s.length();
		int i = 0;
		for (; i < len; i++) {
			char c = s.charAt(i);
			if ((c < '0') || (c > '9')) {
				break;
			}
		}

		if ((i >= len) || (i <= 0)) {
			return false;
		}
		// As above: digits, one optional hyphen or en dash, then at least one letter of any
		// script.
		if (s.charAt(i) == '-' || s.charAt(i) == '\u2013') {
			i++;
		} // One '-' symbol is permitted

		if (i < len) {
			for (; i < len; i++) {
				if (!Character.isLetter(s.charAt(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	} // func

	/**
	 * This function tests whether the string "s" is composed only of upper-case letters (in any script)
	 */
	public static boolean onlyUppercaseLetters(String s) {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			if (!Character.isUpperCase(s.charAt(i))) {
				return false;
			}
		}
		return true;
	} // func

	/**
	 * This function tests whether the string "s" is composed only of upper-case letters of the Latin script
	 */
	public static boolean onlyLatinUppercaseLetters(String s) {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c < 'A' || c > 'Z') {
				return false;
			}
		}
		return true;
	} // func

	/**
	 * This function tests whether the string "s" is composed only of Latin letters or Latin digits
	 */
	public static boolean onlyLatinLettersOrDigits(String s) {
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
				return false;
			}
		}
		return true;
	} // func

	/**
	 * This function tests whether the character "c" an upper-case character of the Latin script
	 */
	public static boolean isUpperCaseLatin(char c) {
		if (c < 'A') {
			return false;
		}
		if (c <= 'Z') {
			return true;
		}
		return false;
	} // func

	/**
	 * This function tests whether the character "c"is a Latin digit
	 */
	public static boolean isLatinDigit(char c) {
		if (c < '0') {
			return false;
		}
		if (c <= '9') {
			return true;
		}
		return false;
	} // func

	/**
	 * This function tests whether the character "c"is a Latin digit or a Lati letter
	 */
	public static boolean isLatinLettersOrDigits(char c) {
		if (c < '0') {
			return false;
		}
		if (c <= '9') {
			return true;
		}
		if (c < 'A') {
			return false;
		}
		if (c <= 'Z') {
			return true;
		}
		if (c < 'a') {
			return false;
		}
		if (c <= 'z') {
			return true;
		}
		return false;
	} // func

	/**
	 * This function finds in the string "s" the position of the first symbol among the symbols
	 * included in the table "symbols"
	 */
	public static int findIndexOf(String s, char[] symbols) {
		int len = s.length();
		char next;
		int numSymbols = symbols.length;
		for (int i = 0; i < len; i++) {
			next = s.charAt(i);
			for (int j = 0; j < numSymbols; j++) {
				if (next == symbols[j]) {
					return i;
				}
			}
		}
		// Returns -1 when no symbol occurs, including when s or symbols is empty.
		return -1; //Not found
	} // func

	/**
	 * This function return an sub-array of an array of characters.
	 * Here, the starting and ending position (inclusive) of the sequence are given
	 */
	public static char[] getCharArray(int start, int end, char[] text) {
		// end is inclusive, so end == start-1 yields an empty array.
		int len = end - start + 1;
		char[] result = new char[len];
		for (int i = 0; i < len; i++) {
			result[i] = text[i + start];
		}
		return result;
	} // func

	
	/**
	 * This function converts Unicode code sequences, presented in the form such as 0x0127,0x0159,0x0078,0x0061
	 * into a string
	 */
	public static String convertUnicodeSequenceToString(String unicodeSequence) {
		StringBuffer result = new StringBuffer();
		StringTokenizer tokenizer = new StringTokenizer(unicodeSequence, ",");
		String nextEntry;

		try {
			while (tokenizer.hasMoreTokens()) {
				// Each comma-separated token must carry a two-character prefix before its hex
				// digits. Any bad token makes the whole result "".
				nextEntry = tokenizer.nextToken().trim();
				nextEntry = nextEntry.substring(2, nextEntry.length()); //to remove "0x"
				// Only the low 16 bits are kept by the char cast: "0x0041,0x0042" gives "AB".
				result.append((char) Long.valueOf(nextEntry, 16).longValue());
			}
		} // Just in case the numeric syntax of the sequence would be incorrect
		catch (Exception e) {
			return "";
		}
		return result.toString();
	} // func

	/**
	 * This function returns true if the input string contains no digits
	 */
	public static boolean containsIntegers(String word) {
		// An empty word returns true.
		int len = word.length();
		for (int i = 0; i < len; i++) {
			char c = word.charAt(i);
			switch (c) {
				case '1':
					return false;
				case '2':
					return false;
				case '3':
					return false;
				case '4':
					return false;
				case '5':
					return false;
				case '6':
					return false;
				case '7':
					return false;
				case '8':
					return false;
				case '9':
					return false;
				case '0':
					return false;
			}
		}
		return true;
	} // func

	/**
	 * This function reverse the input string,
	 * E.g. reverse("abcd") yields "dcba"
	 */
	public static String reverse(String word) {
		int len = word.length();
		char[] Result = new char[len];
		for (int i = 0; i < len; i++) {
			Result[i] = word.charAt(len - i - 1);
		}
		return new String(Result);
	} // func

		/**
		 * This function determiens the length of the longest common prefix
		 * of two input strings
		 */
	public static int lengthOfCommonPrefix(String word1, String word2) {
		int i;
		int len = word1.length();

		if (word2.length() < len) {
			len = word2.length();
		}
		// Gives the same result as getLengthOfTheCommonPrefix.
		for (i = 0; i < len; i++) {
			if (word1.charAt(i) != word2.charAt(i)) {
				break;
			}
		}
		return i;
	}

	/**
	 * This function determiens the length of the longest common suffix
	 * of two input strings
	 */
	public static int lengthOfCommonSufix(String word1, String word2) {
		int len1;
		int len2;
		char c;
		int i = 0;
		len1 = word1.length();
		len2 = word2.length();

		// Walks both strings backwards from their ends: "walking" and "talking" give 6.
		while ((len1 > 0) && (len2 > 0)) {
			len1--;
			c = word1.charAt(len1);
			len2--;
			if (c != word2.charAt(len2)) {
				break;
			} else {
				i++;
			}
		}
		return i;
	} // func

	/**
	 * This function normalizes the string "word" by deleting or substituting characters with diacritics including them
	 */
	public static String normalizeDiacritics(String word, boolean trimming) {
		// Each input character gives at most one output character, so the result is never longer
		// than word. Characters that are not listed pass through unchanged.
		StringBuffer Result = new StringBuffer();
		int len = word.length();
		char next;
		for (int i = 0; i < len; i++) {
			next = word.charAt(i);
			switch (next) {
				case '\u0128':
					Result.append('I');
					break; // I with tilde
				case '\u0129':
					Result.append('i');
					break; // i with tilde

				case '\u0168':
					Result.append('U');
					break; // U with tilde
				case '\u0169':
					Result.append('u');
					break; // u with tilde
				case '\u0170':
					Result.append('U');
					break; // U with double acute
				case '\u0171':
					Result.append('u');
					break; // u with double acute
				// With trimming on, hyphen, apostrophe, space and grave accent are dropped; with
				// it off they are kept.
				case '-':
					if (!trimming) {
						Result.append(next);
					}
					break;
				case '\'':
					if (!trimming) {
						Result.append(next);
					}
					break;
				case ' ':
					if (!trimming) {
						Result.append(next);
					}
					break;
				case '`':
					if (!trimming) {
						Result.append(next);
					}
					break; // accent grave
				case '\u00c0':
					Result.append('A');
					break; // Agrave
				case '\u00e0':
					Result.append('a');
					break; // agrave
				case '\u00c1':
					Result.append('A');
					break; // Aacute
				case '\u00e1':
					Result.append('a');
					break; // aacute
				case '\u00c2':
					Result.append('A');
					break; // Acircumflex
				case '\u00e2':
					Result.append('a');
					break; // acircumflex
				case '\u0102':
					Result.append('A');
					break;
				case '\u0103':
					Result.append('a');
					break;
				case '\u0100':
					Result.append('A');
					break;
				case '\u0101':
					Result.append('a');
					break;
				case '\u00c3':
					Result.append('A');
					break; // Atilde
				case '\u00e3':
					Result.append('a');
					break; // atilde
				case '\u00c4':
					Result.append('A');
					break; // Adieresis
				case '\u00e4':
					Result.append('a');
					break; // adieresis
				case '\u00c5':
					Result.append('A');
					break; // Aring
				case '\u00e5':
					Result.append('a');
					break; // aring
				case '\u00c7':
					Result.append('C');
					break; // Ccedilla
				case '\u00e7':
					Result.append('c');
					break; // ccedilla
				case '\u00c8':
					Result.append('E');
					break; //Egrave
				case '\u00e8':
					Result.append('e');
					break; //egrave
				case '\u00c9':
					Result.append('E');
					break; //Eacute
				case '\u00e9':
					Result.append('e');
					break; //eacute
				case '\u00ca':
					Result.append('E');
					break; //Ecircumflex
				case '\u00ea':
					Result.append('e');
					break; //ecircumflex
				case '\u00cb':
					Result.append('E');
					break; //Edieresis
				case '\u00eb':
					Result.append('e');
					break; //edieresis
				case '\u00cc':
					Result.append('I');
					break; //Igrave
				case '\u00ec':
					Result.append('i');
					break; //igrave
				case '\u00cd':
					Result.append('I');
					break; //Iacute
				case '\u00ed':
					Result.append('i');
					break; //iacute
				case '\u00ce':
					Result.append('I');
					break; //Icircumflex
				case '\u00ee':
					Result.append('i');
					break; //icircumflex
				case '\u00cf':
					Result.append('I');
					break; //Idieresis
				case '\u00ef':
					Result.append('i');
					break; //idieresis
				case '\u00d1':
					Result.append('N');
					break; //Ntilde
				case '\u00f1':
					Result.append('n');
					break; //ntilde
				case '\u00d2':
					Result.append('O');
					break; //Ograve
				case '\u00f2':
					Result.append('o');
					break; //ograve
				case '\u00d3':
					Result.append('O');
					break; //Oacute
				case '\u00f3':
					Result.append('o');
					break; //oacute
				case '\u00d4':
					Result.append('O');
					break; //Ocircumflex
				case '\u00f4':
					Result.append('o');
					break; //ocircumflex
				case '\u00d5':
					Result.append('O');
					break; //Otilde
				case '\u00f5':
					Result.append('o');
					break; //otilde
				case '\u00f7':
					Result.append('o');
					break;
				case '\u0150':
					Result.append('O');
					break; //O with double acute
				case '\u0151':
					Result.append('o');
					break; //o with double acute
				case '\u00d6':
					Result.append('O');
					break; //Odieresis
				case '\u00f6':
					Result.append('o');
					break; //odieresis
				case '\u00d8':
					Result.append('O');
					break; //Oslash
				case '\u00f8':
					Result.append('o');
					break; //oslash
				case '\u00d9':
					Result.append('U');
					break; //Ugrave
				case '\u00f9':
					Result.append('u');
					break; //ugrave
				case '\u00da':
					Result.append('U');
					break;
				case '\u00fa':
					Result.append('u');
					break; //uacute
				case '\u00db':
					Result.append('U');
					break; //Ucircumflex
				case '\u00fb':
					Result.append('u');
					break; //ucircumflex
				case '\u00dc':
					Result.append('U');
					break; //Udieresis
				case '\u00fc':
					Result.append('u');
					break; //udieresis
				case '\u00dd':
					Result.append('Y');
					break; //Yacute
				case '\u00fd':
					Result.append('y');
					break; //yacute
				case '\u00ff':
					Result.append('y');
					break; //ydieresis
				case '\u00df':
					Result.append('s');
					break;
				case '\u0192':
					Result.append('f');
					break;
				case '\u01f5':
					Result.append('g');
					break;
				case '\u0110':
					Result.append('D');
					break;
				case '\u0111':
					Result.append('d');
					break;

				case '\u0106':
					Result.append('C');
					break;
				case '\u0107':
					Result.append('c');
					break;
				case '\u0108':
					Result.append('C');
					break;
				case '\u0109':
					Result.append('c');
					break;
				case '\u010a':
					Result.append('C');
					break;
				case '\u010b':
					Result.append('c');
					break;
				case '\u010c':
					Result.append('C');
					break;
				case '\u010d':
					Result.append('c');
					break;

				case '\u013b':
					Result.append('L');
					break;
				case '\u013c':
					Result.append('l');
					break;
				case '\u013d':
					Result.append('L');
					break;
				case '\u013e':
					Result.append('l');
					break;
				case '\u013f':
					Result.append('L');
					break;
				case '\u0140':
					Result.append('l');
					break;
				case '\u0139':
					Result.append('L');
					break;
				case '\u013a':
					Result.append('l');
					break;
				case '\u0141':
					Result.append('L');
					break;
				case '\u0142':
					Result.append('l');
					break;

				case '\u0154':
					Result.append('R');
					break;
				case '\u0155':
					Result.append('r');
					break;
				case '\u0156':
					Result.append('R');
					break;
				case '\u0157':
					Result.append('r');
					break;
				case '\u0158':
					Result.append('R');
					break;
				case '\u0159':
					Result.append('r');
					break;

				case '\u0116':
					Result.append('E');
					break;
				case '\u0117':
					Result.append('e');
					break;
				case '\u0118':
					Result.append('E');
					break;
				case '\u0119':
					Result.append('e');
					break;
				case '\u011a':
					Result.append('E');
					break;
				case '\u011b':
					Result.append('e');
					break;
				case '\u0112':
					Result.append('E');
					break;
				case '\u0113':
					Result.append('e');
					break;

				case '\u0104':
					Result.append('A');
					break;
				case '\u0105':
					Result.append('a');
					break;

				case '\u0126':
					Result.append('H');
					break;
				case '\u0127':
					Result.append('h');
					break;

				case '\u0143':
					Result.append('N');
					break;
				case '\u0144':
					Result.append('n');
					break;
				case '\u0145':
					Result.append('N');
					break;
				case '\u0146':
					Result.append('n');
					break;
				case '\u0147':
					Result.append('N');
					break;
				case '\u0148':
					Result.append('n');
					break;
				case '\u0149':
					Result.append('n');
					break;

				case '\u0160':
					Result.append('S');
					break;
				case '\u0161':
					Result.append('s');
					break;
				case '\u015a':
					Result.append('S');
					break;
				case '\u015b':
					Result.append('s');
					break;
				case '\u015c':
					Result.append('S');
					break;
				case '\u015d':
					Result.append('s');
					break;
				case '\u015e':
					Result.append('S');
					break;
				case '\u015f':
					Result.append('s');
					break;
				case '\u0164':
					Result.append('T');
					break;
				case '\u0165':
					Result.append('t');
					break;
				case '\u0166':
					Result.append('T');
					break;
				case '\u0167':
					Result.append('t');
					break;

				case '\u0136':
					Result.append('K');
					break;
				case '\u0137':
					Result.append('k');
					break;

				case '\u0130':
					Result.append('I');
					break;
				case '\u0131':
					Result.append('i');
					break;
				case '\u012a':
					Result.append('I');
					break;
				case '\u012b':
					Result.append('i');
					break;
				case '\u012e':
					Result.append('I');
					break;
				case '\u012f':
					Result.append('i');
					break;

				case '\u0134':
					Result.append('J');
					break;
				case '\u0135':
					Result.append('j');
					break;

				case '\u017d':
					Result.append('Z');
					break;
				case '\u017e':
					Result.append('z');
					break;
				case '\u0179':
					Result.append('Z');
					break;
				case '\u017a':
					Result.append('z');
					break;
				case '\u017b':
					Result.append('Z');
					break;
				case '\u017c':
					Result.append('z');
					break;

				case '\u011c':
					Result.append('G');
					break;
				case '\u011d':
					Result.append('g');
					break;
				case '\u011e':
					Result.append('G');
					break;
				case '\u011f':
					Result.append('g');
					break;
				case '\u0120':
					Result.append('G');
					break;
				case '\u0121':
					Result.append('g');
					break;
				case '\u0122':
					Result.append('G');
					break;
				case '\u0123':
					Result.append('g');
					break;

				case '\u0172':
					Result.append('U');
					break;
				case '\u0173':
					Result.append('u');
					break;
				case '\u016c':
					Result.append('U');
					break;
				case '\u016d':
					Result.append('u');
					break;
				case '\u016a':
					Result.append('U');
					break;
				case '\u016b':
					Result.append('u');
					break;
				case '\u016e':
					Result.append('U');
					break;
				case '\u016f':
					Result.append('u');
					break;

				case '\u0174':
					Result.append('W');
					break;
				case '\u0175':
					Result.append('w');
					break;

				case '\u014c':
					Result.append('O');
					break;
				case '\u014d':
					Result.append('o');
					break;

				case '\u0177':
					Result.append('y');
					break;
				case '\u0176':
					Result.append('Y');
					break;
				case '\u0178':
					Result.append('Y');
					break;

				case '\u0124':
					Result.append('H');
					break;
				case '\u0125':
					Result.append('h');
					break;

				case '\u010e':
					Result.append('D');
					break;
				case '\u010f':
					Result.append('d');
					break;

				case '\u0162':
					Result.append('T');
					break;
				case '\u0163':
					Result.append('t');
					break;

				default:
					Result.append(word.charAt(i));
			}// End switch(ch)

		} //END OF FOR
		return Result.toString();
	} //func

	/**
	 * This function trimms the string "word" by eliminating the characters listed in "trimSymbols",
	 * and also converts it to upper-case characters
	 */
	public static String trimmAndUpperCase(String word, String trimSymbols) {
		// Removes characters first and upper-cases the rest, so trimSymbols is matched against the
		// original case.
		StringBuffer Extra = new StringBuffer();
		char currentChar;
		int i;
		boolean valid;
		for (i = 0; i < word.length(); i++) {
			currentChar = word.charAt(i);
			valid = true;
			/* Here check if the current symbol is among the trimming ones, and if so, then skip it */
			for (int j = 0; j < trimSymbols.length(); j++) {
				if (trimSymbols.charAt(j) == currentChar) {
					valid = false;
					break;
				}
			} //END FOR
			if (valid) {
				Extra.append(Character.toUpperCase(currentChar));
			}
		} // END FOR I
		return Extra.toString();
	}

	/**
	 * This function replaces white-spaces by underscore (_) symbols
	 * in the input string "s"
	 */
	private static String WhitespacesToUnderscores(String s) {
		StringBuffer Extra = new StringBuffer();
		int len = s.length();
		char currentChar;
		for (int i = 0; i < len; i++) {
			currentChar = s.charAt(i);
			// Only the space character is replaced; tabs and other whitespace are kept.
			if (currentChar == ' ') {
				Extra.append('_');
			} else {
				Extra.append(currentChar);
			} //ENMD IF
		} // END FOR
		return Extra.toString();
	} // func

	
	/**
	 * This functions converts the string "s" to lower case and
	 * switches white-spaces by underscore (_) symbols
	 */
	private static String downcasAndWhitespacesToUnderscores(String s) {
		StringBuffer Extra = new StringBuffer();
		int len = s.length();
		char currentChar;
		for (int i = 0; i < len; i++) {
			currentChar = s.charAt(i);
			if (currentChar == ' ') {
				Extra.append('_');
			} else {
				Extra.append(Character.toLowerCase(currentChar));
			} //ENMD IF
		} // END FOR
		return Extra.toString();
	} // func

	
	/**
	 * This functions converts the first characaters
	 * of space-separated tokens of the string "s" to upper case
	 */
	private static String uppercaseTokenInitialSymbols(String s) {
		StringBuffer result = new StringBuffer();
		int len = s.length();
		char currentChar;
		// Starts as true so the first character of s is upper-cased. Only ' ' counts as a
		// separator.
		boolean lastIsWhitespace = true;
		for (int i = 0; i < len; i++) {
			currentChar = s.charAt(i);
			if (currentChar == ' ') {
				lastIsWhitespace = true;
				result.append(currentChar);
			} else {
				if (lastIsWhitespace) {
					result.append(Character.toUpperCase(currentChar));
				} else {
					result.append(currentChar);
				}
				lastIsWhitespace = false;
			} //ENMD IF
		} // END FOR
		return result.toString();
	} // func

	
	/**
	 * This function forms a 'pattern consisting of all characters which do not represent
	 * a 'core' part of the first word (i.e. they do not build part of the second word)
	 */
	private static String FormingPatternCore(String firstWord, String secondWord) {
		// Tests are tried in a fixed order and the first match wins, so reordering them changes
		// which code is produced. Every code must stay in step with reconstructWord. Returns null
		// when nothing matches.
		String Pattern = null;
		//1. identical words
		if (firstWord.compareTo(secondWord) == 0) {
			return "+0";
		}

		//2. downcased firstWord
		String downCasedFirstWord = firstWord.toLowerCase();
		if (secondWord.compareTo(downCasedFirstWord) == 0) {
			return "+1";
		}

		//3. underscores and downcased
		String downCasedFirstWordWithUndescores = WhitespacesToUnderscores(downCasedFirstWord);
		if (secondWord.compareTo(downCasedFirstWordWithUndescores) == 0) {
			return "+11";
		}

		String upercaseTokenInitialSym = uppercaseTokenInitialSymbols(firstWord);
		if (secondWord.compareTo(upercaseTokenInitialSym) == 0) {
			return "+12";
		}

		//4. firstWord UpperCased
		String uppercasedFirstWord = firstWord.toUpperCase();
		if (secondWord.compareTo(uppercasedFirstWord) == 0) {
			return "+2";
		}

		//5. UpperCased firstWord with all spaces, "-" and "'" characters removed
		String trimmedUpercased = trimmAndUpperCase(firstWord, " -'");
		if (trimmedUpercased.compareTo(secondWord) == 0) {
			return "+3";
		}

		//6. Is secondWord a substring of the firstWord
		//6.1 contains
		int where = firstWord.indexOf(secondWord);
		if (where != -1) {
			StringBuffer Result = new StringBuffer();
			Result.append("+4");
			//6.2 the position and lenght of the first occurrence of the second word in the first word
			Result.append((char) where);
			Result.append((char) secondWord.length());

			Pattern = Result.toString();
			return Pattern;
		} //END IF

		//7. normalized Word
		String normalizedFirstWord = normalizeDiacritics(firstWord, false);
		if (secondWord.compareTo(normalizedFirstWord) == 0) {
			return "+5";
		}
		//8. normalized and trimmed Word
		String normalizedFirstWordAndTrimmed = normalizeDiacritics(firstWord, true);
		if (secondWord.compareTo(normalizedFirstWordAndTrimmed) == 0) {
			return "+51";
		}

		//8. UpperCased and normalized Word
		if (secondWord.compareTo(normalizedFirstWord.toUpperCase()) == 0) {
			return "+6";
		}

		//9. UpperCased and normalized  and Triimmed Word
		if (secondWord.compareTo(normalizedFirstWordAndTrimmed.toUpperCase()) == 0) {
			return "+7";
		}

		//10. reversed and UpperCased and normalized  word
		if (secondWord.compareTo(reverseMultiWord(normalizedFirstWord, " -").toUpperCase()) == 0) {
			return "+8";
		}

		//11. permuted word
		if (secondWord.compareTo(permuteMultiWordAndTrim(normalizedFirstWord, " -").toUpperCase()) == 0) {
			return "+9";
		}

		return Pattern;
	} //func

	
	/**
	 *  This function forms the 'pattern', consisting of the characters which 
	 *  indicates the part of the first words which is a prefix of the second words
	 */
	private static String FormingPatternNotExtandable(String firstWord, String secondWord) {
		String Pattern = null;
		// Stores the shared prefix length plus the literal rest of the second word: "walking" and
		// "walked" give "+P", char 4, then "ed".
		int where = lengthOfCommonPrefix(firstWord, secondWord);
		int len = secondWord.length();
		if (where > 0) {
			StringBuffer Result = new StringBuffer();
			Result.append("+P");
			// the length of the common prefix, followed by the rest of the second word
			Result.append((char) where);
			Result.append(secondWord.substring(where, len));

			Pattern = Result.toString();
			return Pattern;
		}

		return Pattern;
	} //func

	
	/**
	 * This fuction forms a 'pattern', between the two inouts strings
	 * (the first is supposed to be longer and can be expanded into the second one - the shorter)
	 */
	public static String FormingPattern(String firstWord, String secondWord) {
		String Pattern = FormingPatternCore(firstWord, secondWord);
		if (Pattern == null) {
			Pattern = FormingPatternNotExtandable(firstWord, secondWord);
		}

		//If  none of the above pattern pertains
		if (Pattern == null && secondWord.length() > 2) {
			char fir = secondWord.charAt(0);
			char las = secondWord.charAt(secondWord.length() - 1);

			if ((fir == '\'' || fir == '"') && (las == '\'' || las == '"')) {

				String newSecondWord = secondWord.substring(1, secondWord.length() - 1);

				// pattern for the second word without its surrounding quotes
				Pattern = FormingPatternCore(firstWord, newSecondWord);
				if (Pattern != null) {
					StringBuffer Result = new StringBuffer();
					Result.append(Pattern);
					// Decoration is the core code, then "+", then the opening and closing quote:
					// "+0" becomes "+0+''". This layout sets the indexes that reconstructWord
					// reads.
					Result.append("+");
					Result.append(secondWord.charAt(0)); //(possibly apostrophes)
					Result.append(secondWord.charAt(secondWord.length() - 1));

					Pattern = Result.toString();
				}
			}

		}

		return Pattern;
	} //func

	
	/** 
	 * This function law out a word basing on the 'pattern', consisting of the characters which 
	 * indicates the word from which this function word is reconstructed
	 */
	public static String reconstructWord(String pattern, String word) {
		if (pattern == null) {
			return null;
		}

		int lenPattern = pattern.length();
		// pattern must have at least two characters, and the character at index 1 selects the
		// transformation.
		char patternType = pattern.charAt(1);

		switch (patternType) {
			case '0':
				// Any length over 2 means the decorated form "+0+xy", so the quotes are at indexes
				// 3 and 4.
				if (lenPattern > 2) {
					StringBuffer result = new StringBuffer();
					result.append(pattern.charAt(3));
					result.append(word);
					result.append(pattern.charAt(4));
					return result.toString();
				} else {
					return word;
				} // no decoration

			case '1':
				if (lenPattern > 2) {
					// "+11" and "+12" carry their decoration at indexes 4 and 5.
					if (pattern.charAt(2) == '1') {  // lowercased underscore
						if (lenPattern > 3) {
							StringBuffer result = new StringBuffer();
							result.append(pattern.charAt(4));
							result.append(downcasAndWhitespacesToUnderscores(word));
							result.append(pattern.charAt(5));
							return result.toString();
						} // decoration

						else {
							return downcasAndWhitespacesToUnderscores(word); // no decoration
						}
					} // end of case '11'
					else if (pattern.charAt(2) == '2') {  // upper case initial of tokens
						if (lenPattern > 3) {
							StringBuffer result = new StringBuffer();
							result.append(pattern.charAt(4));
							result.append(uppercaseTokenInitialSymbols(word));
							result.append(pattern.charAt(5));
							return result.toString();
						} // decoration

						else {
							return uppercaseTokenInitialSymbols(word); // no decoration
						}
					} // end of case '12'
					else {
						StringBuffer result = new StringBuffer();
						result.append(pattern.charAt(3));
						result.append(word.toLowerCase());
						result.append(pattern.charAt(4));
						return result.toString();
					} // decoration
				}

				else {
					return word.toLowerCase(); //no Decoration!!!
				}
			//end case 1

			case '2':
				if (lenPattern > 2) {
					StringBuffer result = new StringBuffer();
					result.append(pattern.charAt(3));
					result.append(word.toUpperCase());
					result.append(pattern.charAt(4));
					return result.toString();
				} else {
					return word.toUpperCase();
				}
			//end case 2

			case '3':
				if (lenPattern > 2) {
					StringBuffer result = new StringBuffer();
					result.append(pattern.charAt(3));
					result.append(trimmAndUpperCase(word, " -'"));
					result.append(pattern.charAt(4));
					return result.toString();
				} else {
					return trimmAndUpperCase(word, " -'");
				}
			//end case 3

			case '4':
				// An undecorated "+4" pattern is exactly 4 characters long; when decorated, the
				// quotes sit at 5 and 6, after the "+" at index 4.
				if (lenPattern > 4) {
					StringBuffer result = new StringBuffer();
					result.append(pattern.charAt(5));
					result.append(word.substring(pattern.charAt(2), pattern.charAt(2) + pattern.charAt(3)));
					result.append(pattern.charAt(6));
					return result.toString();
				} else {
					return word.substring(pattern.charAt(2), pattern.charAt(2) + pattern.charAt(3));
				}
			//end case 4

			case '5':
				boolean trimming = false;
				int extraSymbol = -1;

				// "+51" means trimming, with its quotes at 4; any other third character is the
				// decoration "+" of "+5", with its quotes at 3.
				if (lenPattern > 2) {
					if (pattern.charAt(2) == '1') {
						trimming = true;// Trimming
						if (lenPattern > 3) {
							extraSymbol = 4;
						};
					} else {
						extraSymbol = 3;
					}
				} // END IF

				if (extraSymbol > 0) {
					StringBuffer result = new StringBuffer();
					result.append(pattern.charAt(extraSymbol));
					result.append(normalizeDiacritics(word, trimming));
					result.append(pattern.charAt(extraSymbol + 1));
					return result.toString();
				} else {
					return normalizeDiacritics(word, trimming);
				}
			//end case 5

			case '6':
				if (lenPattern > 2) {
					StringBuffer result = new StringBuffer();
					result.append(pattern.charAt(3));
					result.append(normalizeDiacritics(word, false).toUpperCase());
					result.append(pattern.charAt(4));
					return result.toString();
				} else {
					return normalizeDiacritics(word, false).toUpperCase();
				}
			//end case 6

			case '7':
				if (lenPattern > 2) {
					StringBuffer result = new StringBuffer();
					result.append(pattern.charAt(3));
					result.append(normalizeDiacritics(word, true).toUpperCase());
					result.append(pattern.charAt(4));
					return result.toString();
				} else {
					return normalizeDiacritics(word, true).toUpperCase();
				}
			//end case 7

			case '8':
				if (lenPattern > 2) {
					StringBuffer result = new StringBuffer();
					result.append(pattern.charAt(3));
					result.append(reverseMultiWord(normalizeDiacritics(word, false), " -").toUpperCase());
					result.append(pattern.charAt(4));
					return result.toString();
				} else {
					return reverseMultiWord(normalizeDiacritics(word, false), " -").toUpperCase();
				}
			//end case 8

			case '9':
				if (lenPattern > 2) {
					StringBuffer result = new StringBuffer();
					result.append(pattern.charAt(3));
					result.append(permuteMultiWordAndTrim(normalizeDiacritics(word, false), " -").toUpperCase());
					result.append(pattern.charAt(4));
					return result.toString();
				} else {
					return permuteMultiWordAndTrim(normalizeDiacritics(word, false), " -").toUpperCase();
				}
			//end case 9

			case 'P':
				// The chars at index 2 and beyond are the prefix length taken from word and the
				// literal suffix.
				return word.substring(0, pattern.charAt(2)) + pattern.substring(3, pattern.length());
		//pattern.charAt(2) is the length of the common prefix taken from the word

			default:
				return null;
		} // END SWITCH

	} //func

	
	/**
	 * This function reverses a string consisting of more than one word
	 * the words are separated with the symbols from "delimSymbols"
	 */

	public static String reverseMultiWord(String word, String delimSymbols) {
		StringBuffer result = new StringBuffer();
		// Delimiters are returned as tokens, so they stay in the output in reversed order.
		StringTokenizer T = new StringTokenizer(word, delimSymbols, true);
		ArrayList<String> A = new ArrayList<String>();
		while (T.hasMoreTokens()) {
			A.add(T.nextToken());
		}

		for (int i = A.size() - 1; i >= 0; i--) {
			result.append(A.get(i));
		}
		return result.toString();
	} //func

	/**
	 * This function moves the first token of the input string to its end;
	 * the tokens are separated with separator symbols from the string "delimSymbols".
	 * The tokens after the first one are joined without separators, followed by a space and the first token.
	 * If there are not more than three tokens, "x" is returned.
	 */
	public static String permuteMultiWordAndTrim(String S, String delimSymbols) {
		StringBuffer result = new StringBuffer();
		// Delimiters are discarded, so the remaining tokens are joined without them: "a b c d"
		// gives "bcd a".
		StringTokenizer T = new StringTokenizer(S, delimSymbols, false);
		ArrayList<String> A = new ArrayList<String>();
		while (T.hasMoreTokens()) {
			A.add(T.nextToken());
		}

		if (A.size() > 3) {

			for (int i = 1; i < A.size(); i++) {
				result.append(A.get(i));
			}
			result.append(' ');
			result.append(A.get(0));
			return result.toString();
		} else {
			return "x";
		}

	} //func

	
	/**
	 * This function tests if the sequence of characters
	 * whose position is between "start" and "end",
	 * includes more than one line break in the input table "text"
	 */
	public static boolean containsEmptyLines(int start, int end, char[] text) {
		int count = 0;
		// Counts every '\n' from start to end inclusive, whether adjacent or not, so two line
		// breaks anywhere in the range give true.
		for (int i = start; i <= end; i++) {
			if (text[i] == '\n') {
				count++;
			}
		}
		return (count > 1);
	} // function

	
	/**
	 * Converts the input string buffer into an array of characters
	 */
	public static char[] stringBufferToArray(StringBuffer s) {
		int len = s.length();
		char[] result = new char[len];
		for (int i = 0; i < len; i++)
			result[i] = s.charAt(i);
		return result;
	}

	
	/**
	 * This funtion creates an array of strings from a hash map
	 * the index in this otuput array corresponds to the values in the input
	 * hashmap
	 */
	public static String[] createStringArrayFromHashMap(HashMap<String, Integer> myMap) {
		int size = myMap.size();
		String[] newArray = new String[size];
		int index;
		String nextString;

		// The values must be exactly 0..size-1. An out-of-range value returns null. Duplicate
		// values leave at least one slot null, because the later key overwrites the earlier one.
		for (Iterator<String> it = myMap.keySet().iterator(); it.hasNext();) {
			nextString = it.next();
			index = myMap.get(nextString).intValue();
			if (index < 0 || index >= size) {
				return null;
			}
			newArray[index] = nextString;
		}
		return newArray;
	}

}
