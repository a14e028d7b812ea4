/*
 * Static helpers for text cleanup (case folding, XML escaping, whitespace and tag stripping,
 * teaser cutting), MD5-based hex ids, stream copying and a conditional HTTP download into a local
 * file. The text methods size their StringBuilder through calcBufSize, and both id methods feed an
 * MD5 digest through hexDigest. The only shared mutable state is the static info slot, which any
 * caller can overwrite. cacheFilefromURL depends on HTTPStream's status and read calls, and its
 * result is a count or a negative code, not an exception.
 */
package it.jrc.emmutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * common methods/functions.
 */
public class Utils {

	private static Logger logger = LogManager.getLogger("it.jrc.emmutils.Utils");

	//+-------------------------------------------------------------------
	// GENERIC INFO FIELD
	//--------------------------------------------------------------------
	private static Object info;

	/**
	 * Overwrites the single class-wide info slot; every later getInfo call in any thread of this
	 * class sees the last value set.
	 */
	public static void setInfo(Object o) {
		info = o;
	}
	public static Object getInfo() {
		return info;
	}


	/**
	 * Precomputed for the change of base in calcBufSize, since log2(x) = ln(x) / ln(2).
	 */
	private static final double log2 = Math.log(2.0);

	public Utils() {
	}

	/**
	 * to be used to allocate buffers, array lengths, hashmap initial capacities.
	 * returns 16 bytes if passed len<=16 otherwise next higher bytes (power of 2).
	 */
	public static int calcBufSize(int len) {
		// Rounds up to the next power of two, e.g. 17 gives ceil(4.09)=5 and 1<<5=32; 1000 gives
		// ceil(9.97)=10 and 1024.
		if (len <= 16) 
			return 16;

		double arg = len;
		int power = (int)Math.ceil(Math.log( arg ) / log2 );
		int newSize =  1 << power;
		return newSize;
	}

	//-------------------------------
	// Text Utils
	//-------------------------------
	public static String checkCase(String s) {
		// Lowercases only strings that contain no lowercase letter at all: "NATO 2" becomes "nato
		// 2", "Nato" is returned unchanged, and an empty string passes through the loop with
		// i==0==length. Null returns null.
		String sResult = s;
		if (s!=null) {
			int i = 0;
			for (; i < s.length(); i++) {
				if (Character.isLowerCase(s.charAt(i))) {
					break;
				}
			}
			if (i == s.length()) {
				// no lowercase found -> all caps 
				sResult = s.toLowerCase();
			}
		}
		return sResult;
	}

	/**
	 * Escapes the five XML special characters as entities and drops characters XML cannot carry.
	 * Null in gives null out.
	 */
	public static String encodeXML(String s)
	{
		String sXML = s;

		if (s!=null)
		{
			StringBuilder xml = new StringBuilder(calcBufSize(s.length()));
			char[] raw = s.toCharArray();
			for (int i = 0; i < raw.length; i++)
			{
				char c = raw[i];
				switch (c)
				{
				// NUL is dropped silently, while 0xffff below is dropped with an error log.
				case 0:
					break;
				case '&':
					xml.append("&amp;");
					break;
				case '<':
					xml.append("&lt;");
					break;
				case '>':
					xml.append("&gt;");
					break;
				case '\'':
					xml.append("&#39;");
					break;
				case '"':
					xml.append("&quot;");
					break;
				case 0xffff:
					logger.error("attempt to write 0xffff in xml output for: " + s);
					break;

				default:
					// isISOControl covers 0x00-0x1F and 0x7F-0x9F, so besides tab, LF and CR,
					// characters such as 0x85 are also removed.
					if (Character.isISOControl(c))
					{
						//allowed whitespace in xml - but don't allow isISOControl for others than TAB, CR, LF
						switch (c)
						{
						case 0x09:
						case 0x0A:
						case 0x0D:
							xml.append(c);
							break;
						default:
							//just don't output
							break;
						}
					}
					else	
						//all other unicode_16 characters can be output in xml ascii/utf8 string	
						xml.append(c);
					break;
				}
			}
			sXML = xml.toString();			
		}
		return sXML;
	}

	/**
	 * Trims, then turns every run of space or whitespace characters into one blank, e.g. "a \t\n
	 * b" gives "a b". trim only strips chars <= ' ', so a trailing U+00A0 survives it and becomes
	 * a trailing blank. Null or empty input returns "", not null.
	 */
	public static String compressWhiteSpace(String s) {
		if(s != null && s.length() > 0) {
			StringBuilder clean = new StringBuilder(calcBufSize(s.length()));
			char[] raw = s.trim().toCharArray();
			int state=0;
			for (int i = 0; i < raw.length; i++) { 
				char c = raw[i];
				switch (state) {
				case 0:
					if (Character.isSpaceChar(c) || Character.isWhitespace(c)) {
						clean.append(' ');
						state = 1;
					} else {
						// append all other chars as they are
						clean.append(c);
					}
					break;
				case 1:
					if (!Character.isSpaceChar(c) && !Character.isWhitespace(c)) {
						// switch state and append first char after whitespace
						state = 0;
						clean.append(c);
					}
					break;
				default:
					break;
				}
			}
			return clean.toString();
		}
		return "";
	}

	/**
	 * Removes markup and collapses whitespace; each tag closed from state 1 becomes one blank.
	 * Trace "a<b><i>c": 'a' appended, "<b>" skipped and ' ' appended (state 2), "<i>" skipped in
	 * state 3 with no extra blank, then 'c', giving "a c". An unclosed '<' drops everything after
	 * it. Null returns null.
	 */
	public static String cleanText(String s)
	{
		String sClean = s;
		if (s!=null)
		{
			StringBuilder clean = new StringBuilder(calcBufSize(s.length()));
			char[] raw = s.trim().toCharArray();

			//state machine for cleaning
			//state 0
			// if c == '<' continue to state 1
			// compress to single blank otherwise
			//state 1
			// while c != '>' skip chars
			// when c == '>' append blank char change to state 2
			//state 2
			// while is whitespace skip
			// when c != '<' append it and change to state 0
			// when c == '<' change to state 3
			//state 3
			// while != '>' skip chars
			// when c == '>' change to state 2

			int state=0;
			for (int i = 0; i < raw.length; i++)
			{
				char c = raw[i];
				switch (state)
				{
				case 0:
					if (c == '<') state = 1;
					else
					{
						if (Character.isSpaceChar(c) || Character.isWhitespace(c)) 
						{
							clean.append(' ');
							state = 2;
						}
						else
						{
							clean.append(c);
						}
					}
					break;
				case 1:
					if (c == '>')
					{
						clean.append(' ');
						state = 2;
					}
					break;
				case 2:
					if (c == '<') 
						state = 3;
					else
					{
						if (Character.isSpaceChar(c) || Character.isWhitespace(c)) 
						{
							//just ignore
						}
						else
						{
							clean.append(c);
							state = 0;
						}
					}
					break;
				case 3:
					if (c == '>')
					{
						state = 2;
					}
					else
					{
						//just ignore
					}
					break;
				}
			}
			sClean = clean.toString();			
		}
		return sClean;
	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first. A negative byte is promoted to
	 * int, but masking with 0xF0 keeps the index in 0..15, e.g. (byte)0xA5 gives "a5".
	 */
	public static String hexDigest(byte[] bytes) {
		char[] format = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		char[] chars = new char[bytes.length * 2];

		int nc = 0;
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			chars[nc++] = format[(b&0xF0)>>4];
			chars[nc++] = format[b&0x0F];
		}
		return new String(chars);
	}


	/**
	 * Percent-encodes only non-ASCII UTF-8 bytes, in lowercase hex, e.g. "é" (C3 A9) gives
	 * "%c3%a9"; ASCII characters such as space, '&' or '?' pass through unchanged. UTF-8 is a
	 * charset every Java platform must support, so the empty catch is not reached.
	 */
	public static String urlEncode(String url) {
		char[] format = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		StringBuilder sb = new StringBuilder();
		try {
			byte[] bytes = url.getBytes("utf-8");
			for (int i = 0; i < bytes.length; i++) {
				byte b = bytes[i];
				if (b < 0 || b > 127) {
					sb.append("%").append(format[(b&0xF0)>>4]).append(format[b&0x0F]);
				} else {
					sb.append((char)b);
				}
			}
		} catch (UnsupportedEncodingException use) {}
		return sb.toString();
	}


	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, so equal texts always map to
	 * the same id; a null text throws.
	 */
	public static String createGuid(String someText) throws Exception {
		String guid = null;
		MessageDigest digest = MessageDigest.getInstance("MD5");

		digest.update(someText.getBytes("utf-8"));

		guid = hexDigest(digest.digest());
		return guid;
	}

	/**
	 * Texts that differ only in non-letters share an id, e.g. "New-York 2" and "NewYork" hash the
	 * same string.
	 */
	public static String createAlphaGuid(String someText) throws Exception {
		String guid = null;
		MessageDigest digest = MessageDigest.getInstance("MD5");

		// only the letters are hashed; every other character is skipped
		StringBuffer alphaOnly = new StringBuffer(calcBufSize(someText.length()));
		char[] chars = someText.toCharArray();
		for (int i=0; i < chars.length; i++) {
			if (Character.isLetter(chars[i])) {
				alphaOnly.append(chars[i]);
			}
		}

		digest.update(alphaOnly.toString().getBytes("utf-8"));

		guid = hexDigest(digest.digest());
		return guid;
	}


	//-------------------------------
	// Data Utils
	//-------------------------------
	public static boolean isNullorWSorEmpty(String s) {
		// returns true if s is null, empty or contains only whitespace
		if (s==null) return true;

		// Uses isWhitespace only, unlike compressWhiteSpace, so a string made of U+00A0 counts as
		// content and returns false.
		char[] chars = s.toCharArray();
		if (chars.length == 0) return true;

		int i = 0;
		for (; i < chars.length; i++) {
			if (!Character.isWhitespace(chars[i])) {
				// break at first non-ws char
				break;
			}
		}
		return (i == chars.length);
	}

	//-----------------------------------------------------------------------
	// generic XML tag content util (basic xml1_0.dtd version 'handle CDATA' .
	//-----------------------------------------------------------------------
	public static String getNodeValue(Node node) {
		// With exactly one child, returns that child's value, which is null for an element child.
		// With several, joins only text and CDATA children, each followed by a blank, and skips
		// comments and elements. No children, or no text among several, gives null.
		String sNodeValue = null;

		NodeList tagContent = node.getChildNodes();
		if (tagContent.getLength() == 1) {
			Node textNode = node.getFirstChild();
			sNodeValue = textNode.getNodeValue();
		} else if (tagContent.getLength() > 1) {
			logger.warn("item child tag has more than 1 child???");
			StringBuilder s = new StringBuilder();
			for (int k = 0; k < tagContent.getLength(); k++) {
				Node junk = tagContent.item(k); 
				logger.info(node.getNodeName() + ":" + junk.getNodeName() + ":" + junk.getNodeValue());
				if ( junk.getNodeName().equals("#text")) {
					s.append(junk.getNodeValue());
					s.append(" ");
				}
				else if ( junk.getNodeName().equals("#cdata-section")) {
					s.append(junk.getNodeValue());
					s.append(" ");
				}
			}
			if (s.length() > 0) sNodeValue = s.toString();
		}
		return sNodeValue;
	}



	//-------------------------------
	// I/O Utils
	//-------------------------------


	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads until end of stream (-1) and then closes both streams, so out cannot be reused;
		// use append to keep writing to out.
		int chunkSize = 16384;
		byte[] ba = new byte[chunkSize];
		int bytesRead = in.read(ba,0,chunkSize);
		while (bytesRead >= 0) {
			out.write(ba,0,bytesRead);
			bytesRead = in.read(ba,0,chunkSize);
		}
		in.close();
		out.flush();
		out.close();
	}

	public static void copy(Reader in, Writer out) throws IOException {
		int chunkSize = 16384;
		char[] ca = new char[chunkSize];
		int charsRead = in.read(ca,0,chunkSize);
		while (charsRead >= 0) {
			out.write(ca, 0, charsRead);
			charsRead = in.read(ca,0,chunkSize);
		}
		in.close();
		out.flush();
		out.close();
	}


	/**
	 * Same loop as copy, but out is only flushed and stays open for further writes.
	 */
	public static void append(InputStream in, OutputStream out) throws IOException {
		int chunkSize = 16384;
		byte[] ba = new byte[chunkSize];
		int bytesRead = in.read(ba,0,chunkSize);
		while (bytesRead >= 0) {
			out.write(ba,0,bytesRead);
			bytesRead = in.read(ba,0,chunkSize);
		}
		in.close();
		out.flush();
	}

	public static void append(Reader in, Writer out) throws IOException {
		int chunkSize = 16384;
		char[] ca = new char[chunkSize];
		int charsRead = in.read(ca,0,chunkSize);
		while (charsRead >= 0) {
			out.write(ca, 0, charsRead);
			charsRead = in.read(ca,0,chunkSize);
		}
		in.close();
		out.flush();
	}

	//-------------------------------------------
	// extract a teaser from a paragraph (300 chars by default)
	//-------------------------------------------
	public static String getDescription(String theText)
	{
		// Uses a default cut point of 300 characters.
		return getDescription(theText, 300);
	}

	/**
	 * Cuts near maxlen, preferring a sentence end. len = min(length-1, maxlen). Example with
	 * maxlen 300 in a long text: a '.' at 320 is found forward (indices 300..349), and the result
	 * is the first 321 chars, period included. Otherwise a '.' at 280 is found backward (300..251)
	 * and kept. Otherwise the cut falls on whitespace in 300..271 and that blank is excluded. As a
	 * last resort 301 chars are kept; both of these add "....". Null gives null and "" gives "".
	 */
	public static String getDescription(String theText, int maxlen) {
		if (theText==null)
			return null;

		if (theText.length() == 0)
			return "";

		String theDescription = null;

		boolean bDescDone = false; 
		int len = theText.length()-1;
		if (len > maxlen) { 
			len = maxlen; 
		}

		int dStop = len;
		// The forward scan starts at len itself, so for a short text only its last index is
		// checked: a final '.' returns the whole text.
		while (!bDescDone && (dStop < theText.length()) && (dStop < (len + 50)) ) {

			if (theText.charAt(dStop) == '.') {
				bDescDone = true;
			}
			dStop++;
		}

		if (bDescDone) {
			// found "." within 50 chars after the first maxlen chars
			theDescription = theText.substring(0, dStop);
			return theDescription;
		}

		//------------------------------
		// no "." over there - look backwards for "."
		//------------------------------
		dStop = len;
		while (!bDescDone && (dStop >= 0)  && (dStop > (len - 50)) ) {

			if (theText.charAt(dStop) == '.') {
				bDescDone=true;
			}
			dStop--;
		}

		if (bDescDone) {

			// found "." within 50 chars before the first maxlen chars
			theDescription = theText.substring(0, dStop+2);
			return theDescription;
		}

		//----------------------------------
		// no "." anywhere - look for whitespace
		// since it could be in another language
		//---------------------------------

		dStop = len;

		while (!bDescDone && (dStop >= 0)  && (dStop > (len - 30)) ) {
			if (Character.isWhitespace(theText.charAt(dStop))) {
				bDescDone = true;
			}
			dStop--;
		}

		if (!bDescDone) {
			// still not found - use forced cut
			dStop = len+1;
		} else {
			dStop++;
		}

		theDescription = theText.substring(0, dStop) + "....";

		return theDescription;
	}

	/**
	 * Each line is followed by "\n", including the last, so CR/LF endings are normalized.
	 * FileReader decodes with the platform default charset. On an I/O error it logs and returns
	 * whatever was read, possibly "".
	 */
	public static String textFile(String fileName) {
		StringBuilder sText = new StringBuilder(1024);
		try {
			BufferedReader br = new BufferedReader(new FileReader(fileName));
			String line = br.readLine();
			while (line != null) {
				sText.append(line + "\n");
				line = br.readLine();
			}
			br.close();
		} catch (IOException ioe) {
			logger.error("could not read text file " + fileName);
		}
		return sText.toString();
	}


	/**
	 * Strips at most one leading and one trailing quote independently, so "'abc\"" gives abc. A
	 * lone "'" gives start 1 > end 0 and is returned as is. s must be non-empty, since charAt(0)
	 * is read first.
	 */
	public static String unquote(String s) {
		int start = 0;
		int end = s.length();

		if (s.charAt(0) == '\'' || s.charAt(0) == '"') {
			start = 1;
		}
		if (s.charAt(end - 1) == '\'' || s.charAt(end - 1) == '"') {
			end = end -1;
		}
		if (start <= end) {
			return s.substring(start, end);
		} else {
			return s;
		}
	}



	//--------------------------------------------------------------
	// Passed file is created with content from HTTP (minimum minSize bytes).
	// If pre-existing copy is older than server copy or file is
	// non-existent, copy from url
	// Otherwise return code 0 
	// if minSize <= 0 no minimum size is checked.
	//--------------------------------------------------------------
	public static long cacheFilefromURL(File f, String url, int minSize) {
		// Results: the byte count written after a download (may be 0), 0 when the server answers
		// Not Modified, -1 when the first read is under minSize, the negated HTTP status otherwise
		// (404 gives -404), and -2 on an exception before writing starts.
		HTTPStream in = null; 
		long bResult = -2;
		try {
			if (f.exists()) {
				// The file time is formatted in the JVM's default time zone with English day and
				// month names, then passed to HTTPStream as the last-modified value.
				SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new Locale("en"));
				String lastModified = rfc822.format(new Date(f.lastModified()));
				in = new HTTPStream(url, lastModified, null);
			} else {
				in = new HTTPStream(url);
			}

			if (in != null) {
				if (in.getStatus()==HttpURLConnection.HTTP_OK) {

					int chunkSize = 16384;
					// The first read asks for exactly minSize bytes so its count can be compared
					// with minSize below.
					if (minSize > 0) chunkSize = minSize;
					byte[] ba = new byte[chunkSize];
					int bytesRead = in.read(ba,0,chunkSize);

					if ( 
							(minSize <= 0) || 
							(minSize > 0 && bytesRead >= minSize) 
					 		) {
						// The file is created or overwritten only after the size check passes, so
						// an undersized response leaves an existing copy untouched.
						OutputStream out = new FileOutputStream(f);
						bResult = 0;
						while (bytesRead >= 0) {
							bResult += bytesRead;
							out.write(ba,0,bytesRead);
							bytesRead = in.read(ba,0,chunkSize);
						}
						out.flush();
						out.close();
					} else {
						bResult=-1;
					}
				} else if (in.getStatus()==HttpURLConnection.HTTP_NOT_MODIFIED) {
					bResult=0;
				} else {
					bResult = -1*in.getStatus();
				}
			}
		} catch (Exception e) {
			// If writing had started, bResult already holds the bytes counted so far, so a partial
			// file returns a non-negative count rather than -2.
			logger.error("could not cache file " + f.getAbsolutePath() + " from " + url,e);
		} finally {
			if (in != null)
				try {in.close();} catch (Exception ignore) {}
		}
		return bResult;
	}
}
