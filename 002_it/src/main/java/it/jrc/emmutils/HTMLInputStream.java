package it.jrc.emmutils;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;

public class HTMLInputStream extends FilterInputStream {
	private BufferedInputStream is = null;

	private byte [] streamBuffer;
	private int streamBufferIndex = 0;
	private int bufSize;
	private int maxBufferSize = 16 * 1024; // Needs to be set according - should be eanough for the header stuff !
	private String encoding = null;
	private String defaultEncoding = null;
	private String redirectUrl = null;
	private final static boolean DEBUG = false;

	public HTMLInputStream(InputStream is) throws IOException {
		super(is);
		this.is = new BufferedInputStream(is);
		streamBuffer = new byte[maxBufferSize];
		encoding = initBuffer();
	}

	public HTMLInputStream(InputStream is, String defaultEncoding) throws IOException {
		super(is);
		this.is = new BufferedInputStream(is);
		streamBuffer = new byte[maxBufferSize];
		this.defaultEncoding = defaultEncoding;
		this.encoding = initBuffer();
	}

	public String getEncoding() {
		return encoding;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	private boolean isAlpha(char ch) {
		if (ch >= 'a' && ch <= 'z')  
			return true;
		if (ch >= 'A' && ch <= 'Z')  
			return true;
		return false;
	}

	private boolean allowedInTag(char ch) {
		if (ch >= 'A' && ch <= 'Z')  
			return true;
		if (ch >= 'a' && ch <= 'z')  
			return true;
		if (ch >= '0' && ch <= '9')  
			return true;
		if (ch == '_'|| ch == '-' || ch == ':' || ch == '.' )
			return true;
		return false;
	}

	private boolean whiteSpace(char ch) {
		return Character.isWhitespace(ch);
	}

	/*
	 * Gets a literal string from the stream buffer as enclosed by quoteChar chars,
	 * in original case and without the closing quote char.
	 * Escape is the \ char: an escaped quote char is kept together with its backslash.
	 *
	 */



	private int getLiteral(int c, char quoteChar, StringBuilder sb) {
		boolean eol = false;
		boolean escape = false;
		while( c < bufSize && ! eol) {
			char ch = (char) streamBuffer[c++];
			switch (ch) {
				case '\\':  // Escape !
					sb.append(ch);
					escape = true;
					break;
				case '"' :
				case '\'' : // chiusura letterale
					if (ch == quoteChar) {
						if ( ! escape)
							eol = true;
						else {
							sb.append(ch);
							escape = false;
						}
					}
					else {
						sb.append(ch);
						escape = false;  // una escape su altro chiude l'escape
					}
					break;					
				default :
					escape = false;
					sb.append(ch);
			}
		}
		return c;
	}
	/*
	 * Parse metatag 
	 * 
	 * take starting point in c and a hashtable of attribute values, returning
	 * the new position in c and attributes values in attlist
	 * final slash in open tag is ignored 
	 */

	int parseMetaTag(int c, Hashtable<String, String> attList) {
		int state = 0; // Start
		StringBuilder attr = new StringBuilder();
		StringBuilder val  = new StringBuilder();
		boolean eoe = false;   // End Of Element
		while(!eoe && c < bufSize) {
			char ch = (char) streamBuffer[c++];
			switch(state) {
				case 0: // Nuovo elemento
					switch(ch) {
						// A '<' ends the tag and is pushed back so the caller's scan sees it.
						case '<' : c--; eoe = true;  break; // errore
						case '>' : eoe = true; break;  // c'era solo nome tag
						case '/' : state = 9;  break; 
						default  :
							if (isAlpha(ch)) {
								attr.append(Character.toLowerCase(ch));
								state = 1; // Si accumula il tag
							}
					}

					break;
				case 1: //  Si accumula il tag
					if (allowedInTag(ch)) {
						attr.append(Character.toLowerCase(ch));
					}
					else if (whiteSpace(ch))
						state = 2; // Finito attributo
					else if (ch == '=')
						state = 3; // Trovato valore attributo
					else if ( ch == '/')
						state = 9;  
					else if ( ch == '>') {  // Usally <meta ... something" /> - the / is skipped 
						if ( attr.length() > 0 )
							attList.put(attr.toString(), "");
						eoe = true;
						break;
					}					
					break;
				case 2 : // Parsing post attribute 
					if (whiteSpace(ch)) 
						ch = ' ';  // Turn tab, newline etc into a space 
					switch (ch) {
						case ' ' : 
							break;
						case '/' :
							state = 9;
							break;                      
						case '>' : // chiusura elemento
							attList.put(attr.toString(), "");
							eoe = true;
							break;
						case '=' : // got "="
							state = 3; // Va ad acquisire o un valore o un carattere di start valore string
							break;
						default : // Nuovo attributo corrente
							attList.put(attr.toString(), "");
							attr.setLength(0);
							if (isAlpha(ch)) {
								attr.append(Character.toLowerCase(ch));
								state = 1; // New attribute
							}
							else state = 0; // errore in html in attesa di nuvo elemento
							break;
					}
					break;
				case 3 : // Elemento risultato
					if (ch == '\"' || ch == '\'') {
						// Letterale conforme ad HTML5
						val.append("\"");
						c = getLiteral(c, ch, val);
						val.append("\"");
						attList.put(attr.toString(), val.toString());
						attr.setLength(0); val.setLength(0);
						state = 0;
					}
					else if ( ! whiteSpace(ch)) {
						// valore senza virgolette
						val.append("\"");
						val.append(ch);
						state = 4;
					}
					break;
				case 4: // Elemento risultato
					// An unquoted value ends at whitespace or '>'; a '>' also ends the element.
					eoe = (ch == '>');
					if (whiteSpace(ch) || eoe) {
						val.append("\"");
						attList.put(attr.toString(), val.toString());
						attr.setLength(0); val.setLength(0);
						state = 0;
					}
					else if ( ch == '/' ) { // Passa ad uno stato per controllare che segua
						state = 5;
					}
					else {
						val.append(ch);
					}
					break;
				case 5 : // Una slash 
					if (ch == '>') {
						val.append("\"");
						attList.put(attr.toString(), val.toString());
						attr.setLength(0); val.setLength(0);
						eoe = true;
					}
					else {
						// A '/' not followed by '>' is part of the value, as in an unquoted URL
						// path.
						val.append('/');
						val.append(ch);
						state = 4;
					}                    
					break;
				case 9 : // Trovato "/" va avanti
					if ( ch == '>' )  // tag di chiusura
						eoe = true;
					else
						state = 0;
					break;                
			}
		}
		return c;
	}


	private String initBuffer() throws IOException {
		/*
		 *  Hp: la parte dell'header con il meta e' abbastanza corta - 
		 *  cmq lo si tratta in tutto con un buffer da 16
		 *  in modo da pulire le parti non di interesse
		 * 
		 */
		String encoding = null;

		// Initialize buffer
		int nRead;

		// Up to maxBufferSize bytes are read ahead so the meta scan sees them; a document shorter
		// than that is held whole, and anything after it is left in the underlying stream.
		nRead = is.read(streamBuffer, 0, maxBufferSize);
		// Loops until the buffer is full or end of stream; bufSize is the count of valid bytes and
		// later reads serve those first.
		while (nRead >= 0 && bufSize < maxBufferSize) {
			bufSize += nRead;
			nRead = is.read(streamBuffer, bufSize, maxBufferSize - bufSize);
		}

		// Parsing - trovare <meta
		// 			 trovare un secondo <meta aperto
		//			 trovare un <meta chiuso
		//			 parsare la parte in mezzo
		int c 			= 0;
		int scanState 	= 0; // standard scan  
		int parseState 	= 0; // parsing meta tag

		// Are we into a BOM headed stream ?
		boolean BOM = (streamBuffer[0] == (byte) 0xEF) &&
		(streamBuffer[1] == (byte) 0xBB) && (streamBuffer[2] == (byte) 0xBF);
		if (BOM) {
			streamBufferIndex = 3;
			encoding = "utf-8";
		}

		// Scanning stops at the end of buffered data or when state 99 is reached after "</head>";
		// a meta tag beyond the buffer is never seen.
		while(c < bufSize && parseState < 99) {
			// Each byte is cast to a char, so only ASCII markup matches; multi-byte characters
			// just fail the letter checks.
			char ch = Character.toLowerCase((char) streamBuffer[c++]);

			switch(parseState) {
				case 0: 
					switch 	(scanState) {
						case 0: 
							if (ch == '<' ) // quoter
								scanState = 1;
							else
								scanState = 0; // Irrelevant
							break;

						case 1 : 	// Searching for h" 
							if (ch == 'h')
								scanState = 2;
							else if (ch == 'm') {
								scanState = 2;
								parseState = 1;
							}
							else
								scanState = 0; // Irrelevant
							break;
						case 2 : 	// Searching for e
							if (ch == 'e') 
								scanState = 3;
							else
								scanState = 0; // Irrelevant
							break;
						case 3 : 	// Searching for a
							if (ch == 'a') 
								scanState = 4;
							else
								scanState = 0; // Irrelevant
							break;
						case 4 : 	// Searching for d
							if (ch == 'd') 
								scanState = 5;
							else
								scanState = 0; // Irrelevant
							break;
						// Only a single space or ">" may follow "<head"; a tab or newline there
						// drops the match.
						case 5 : 	// <head (ex.: <head > ) // dopo head" c'e una char != >
							if (ch == '>') {
								scanState = 0; // Irrelevant
								parseState = 1;
							}
							else if (ch == ' ')
								scanState = 6;
							else
								scanState = 0; // Irrelevant
							break;
						case 6 : 	// <head ... > (ex.: <head > prima di >)
							if (ch == '>') {
								scanState = 0; // Irrelevant
								parseState = 1; //All remaining till a <m
							}
							break;

						default: scanState = 0; break;
					}

					break;
				case 1 : // after head" closure...  
					switch(scanState) {
						case 0: 
							if (ch == '<' ) // quoter
								scanState = 1;
							else
								scanState = 0; // Irrelevant
							break;
						case 1 : 	// Searching for m..
							if (ch == 'm') 
								scanState = 2;
							else if (ch == '/') {
								scanState = 0;
								// Any closing tag "</" enters state 9, which accepts only "head>";
								// anything else returns to the meta search.
								parseState = 9; // diret da fine non controlla </html senza head ...
							}
							else
								scanState = 0; // Irrelevant
							break;
						case 2 : 	// Searching for  e
							if (ch == 'e') 
								scanState = 3;
							else
								scanState = 0; // Irrelevant
							break;
						case 3 : 	// Searching for t
							if (ch == 't') 
								scanState = 4;
							else
								scanState = 0; // Irrelevant
							break;
						case 4 : 	// Searching for a
							if (ch == 'a') {  // Avviso di meta tag trovato
								Hashtable<String,String> attList = new Hashtable<String,String>();
								// parseMetaTag advances c past the tag, so scanning resumes after
								// it.
								c = parseMetaTag(c, attList );
								String value = attList.get("http-equiv");
								// Quoted values are stored with surrounding double quotes and
								// in original case, so the match includes the quotes and ignores case.
								if ( value != null && value.equalsIgnoreCase("\"content-type\"")) {
									String content = attList.get("content");
									if (content != null) {
										int ind = content.toLowerCase(Locale.ROOT).indexOf("charset=");
										if (ind >= 0)
											encoding = content.substring(ind+8, content.length()-1).trim(); // 8 is length of charset
									}
								}
								else if (value != null && value.equalsIgnoreCase("\"refresh\"")) {
									String content = attList.get("content");
									if (content != null) {
										int ind = content.toLowerCase(Locale.ROOT).indexOf("url=");
										if (ind >= 0)
											redirectUrl = content.substring(ind+4, content.length()-1).trim(); // 4 is length of url= ! remove quotes !
									}
								}

								parseState = 1; // Resume standard parse
							}
							scanState = 0; // Irrelevant
							break;
						default: scanState = 0; // Irrelevant
					}
						break;
				case 9: 
					switch 	(scanState) {
						case 0: 
							if (ch == 'h')
								scanState = 1; // Search </
							else {
								parseState = 1; // tag chiusura non con head - continua a parsare 
								scanState = 0; 
							}
							break;
						case 1: 
							if (ch == 'e')
								scanState = 2;
							else {
								scanState = 0; // Tag nn trovato  
								parseState = 1;	
							}
							break;
						case 2: 
							if (ch == 'a')
								scanState = 3;
							else {
								scanState = 0; // Tag nn trovato  
								parseState = 1;	
							}
							break;
						case 3: 
							if (ch == 'd')
								scanState = 4;
							else {
								scanState = 0; // Tag nn trovato  
								parseState = 1;	
							}
							break;
						case 4: 
							if ( ch == '>')
								parseState = 99;	
							else {
								scanState = 0; // Tag nn trovato  
								parseState = 1;	
							}
							break;

						default: 
							scanState = 0;
							parseState = 1;
							break;
					}
						break;
			}
		}

		// Without a charset meta, the default from the constructor is used, which may be null.
		if (encoding == null)
			encoding = defaultEncoding;

		return encoding;
	}

	/**
	 * Buffered bytes are returned first, masked to 0..255, then reads go to the buffered
	 * underlying stream.
	 */
	public int read() throws IOException {
		if (streamBufferIndex < bufSize)
			return streamBuffer[streamBufferIndex++] & 0xff;
		return is.read();
	}
	public int read(byte [] b) throws IOException {
		int len = -1;
		int i = 0;
		while (streamBufferIndex < bufSize && i < b.length) {
			b[i++] =  streamBuffer[streamBufferIndex++];
		}
		// A read returns at most the buffered remainder, even if the array has more room; the next
		// call goes to the stream.
		if (i>0) { len = i; return len; }
		return is.read(b);
	}
	public int read(byte [] b, int off, int len) throws IOException {
		int i = 0;
		// Bounded by b.length as well as len; off is not checked against the array size.
		while (streamBufferIndex < bufSize && i < b.length && i< len) {
			b[off + i] =  streamBuffer[streamBufferIndex];
			i++;
			streamBufferIndex++;
		}
		if(i>0) { len = i; return len; }
		return is.read(b,off,len);
	}

	/**
	 * Closing both is needed since super wraps the raw stream and is wraps it again.
	 */
	public void close() throws IOException {
		streamBuffer = null;
		super.close();
		is.close();
	}
}
