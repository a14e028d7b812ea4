package it.jrc.emmutils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Wraps a stream and reads up to maxBufferSize bytes ahead at construction to sniff the document
 * type (xml/html) and the character encoding. Those bytes are replayed from streamBuffer by the
 * read methods before reading continues from the wrapped stream, so callers see the content from
 * streamBufferIndex on.
 */
public class ParsedInputStream extends FilterInputStream {
	
	private static final boolean DEBUG = false;
	
	private byte[] streamBuffer;
	private int streamBufferIndex = 0;
	private int bufSize;
	private int maxBufferSize = 16384;
	private InputStream is;
	private String encoding = null;
    private String docType = null;
    private String defaultEncoding = null;
    private String redirectUrl = null;

    public ParsedInputStream(InputStream is) throws IOException {
    	super(is);
    	this.is = is;
    	streamBuffer = new byte[maxBufferSize];
    	encoding = initBuffer();
    }

    public ParsedInputStream(InputStream is, String defaultEncoding) throws IOException {
    	super(is);
    	this.is = is;
    	streamBuffer = new byte[maxBufferSize];
    	this.defaultEncoding = defaultEncoding;
    	encoding = initBuffer();
    }

    public String getEncoding() {
    	return encoding;
    }
    
    public String getRedirectUrl() {
    	return redirectUrl;
    }
    
    public String getDocType() {
    	return docType;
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
		if (ch == '_' || ch == '-' || ch == ':' || ch == '.')
			return true;
		return false;
	}
    
	private boolean whiteSpace(char ch) {
		return Character.isWhitespace(ch);
	}
    
	//Start inside a (single/double) quote
	private int getLiteral(int c, char quoteChar, StringBuilder sb) {
		boolean eol = false;
		boolean escape = false;
		while (c < bufSize && !eol) {
			char ch = (char) streamBuffer[c++];
			switch (ch) {
				
				case '"':
				case '\'':
					if (ch == quoteChar) {
						if (!escape)
							eol = true;
						else {
							sb.append(ch); //save quote (it was escaped)
							escape = false;
						}
					} else {
						sb.append(ch);
						escape = false;
					}
					break;
				
				case '/':
					if (c < bufSize)
						eol = (char) streamBuffer[c] == '>'; //self-closing html tag
					
					if (!eol) sb.append("/");
					break;
				
				case '\\':
					sb.append(ch);
					escape = true;
					break;
				
				default:
					escape = false;
					sb.append(ch);
			}
		}
		return c;
	}
    
	//Start just after <meta
	int parseHTMLMetaTag(int c, HashMap<String, String> attList) {
		int state = 0;
		StringBuilder attr = new StringBuilder(); 
		StringBuilder val = new StringBuilder();
		
		boolean eoe = false;
		while (!eoe && c < bufSize) {
			char ch = (char) streamBuffer[c++];
			switch (state) {
				case 0:
					//Wait for next attribute
					switch (ch) {
						case '/': state = 9; break;
						case '<': eoe = true; c--; break;
						case '>': eoe = true; break;						
						default:
							if (isAlpha(ch)) {
								attr.append(Character.toLowerCase(ch));
								state = 1;
							}
					}
					break;
				case 1:
					//Collect the attribute name
					if (allowedInTag(ch)) {
						attr.append(Character.toLowerCase(ch));
					} else if (whiteSpace(ch)) {
						state = 2;
					} else if (ch == '=') {
						state = 3;
					} else if (ch == '/') {
						state = 9;
					} else if (ch == '>') {
						if (attr.length() > 0) attList.put(attr.toString(), "");
						eoe = true; 
					}
					break;
				case 2:
					//Check for the value
					if (whiteSpace(ch)) ch = ' ';
					switch (ch) {
						case ' ':
							break;
						
						case '/':
							state = 9;
							break;
							
						case '=':
							state = 3;
							break;
						
						case '>':
							attList.put(attr.toString(), ""); 
							eoe = true;
							break;
						
						default:
							attList.put(attr.toString(), "");
							//Save the last char, it could be used in a new attribute
							attr.setLength(0);
							if (isAlpha(ch)) {
								attr.append(Character.toLowerCase(ch));
								state = 1;
							} else {
								state = 0;
							}
					}
					break;
				case 3:
					//Save the value
					if (ch == '"' || ch == '\'') {
						//Parse a literal value
						//Insert the quote char in order to distinguish
						//missing values 
						val.append("\"");
						c = getLiteral(c, ch, val);
						val.append("\"");
						attList.put(attr.toString(), val.toString());
						attr.setLength(0);
						val.setLength(0);						
						state = 0;
					} else if (!whiteSpace(ch)) {
						//quote literal without quotes
						val.append("\"");
						val.append(ch);
						state = 4;
					}
					break;
				case 4:
					eoe = ch == '>';
					if (whiteSpace(ch) || eoe) {
						//End of quote literal without quotes
						val.append("\"");
						attList.put(attr.toString(), val.toString());
						attr.setLength(0);
						val.setLength(0);						
						state = 0;
					} else if (ch == '/') {
						//Save the / since could be a part of a value
						state = 5;
					} else {
						val.append(ch);
					}
					break;
				case 5:
					//Save the / since could be a part of a value
					if (ch == '>') {
						val.append("\"");
						attList.put(attr.toString(), val.toString());
						attr.setLength(0);
						val.setLength(0);
						eoe = true;
					} else {
						val.append('/');
						val.append(ch);
						state = 4;
					}
					break;
				case 9:
					//Last / in self-closing HTML tag
					if (ch == '>') eoe = true;
					else state = 0;
					break;
			
			}
		}
		return c;
	}
	
    private String initBuffer() throws IOException {
    	String encoding = null;
    	
    	// Fills the buffer as far as the stream allows; a short first read does not end the loop,
    	// only end of stream (-1) or a full buffer does. bufSize starts at 0, so adding a first
    	// read of -1 leaves it at -1 and the scan loop below never runs.
    	int nRead = is.read(streamBuffer, 0, maxBufferSize);
    	bufSize += nRead;
    	while (nRead >= 0 && bufSize < maxBufferSize) {
    		nRead = is.read(streamBuffer, bufSize, maxBufferSize - bufSize);
    		if (nRead > 0) bufSize += nRead;
    	}
    	
    	int c = 0;
    	int scanState = 0;
    	int parseState = -1;
    	int scriptState = -1;
    	int skipProlog = 0;
    	int start = 0;
    	char quote = 0;
    	boolean skippingWhiteSpace = true;
    	
    	// Byte casts are signed, so 0xFF reads as -1 and 0xFE as -2. These checks index bytes 0..2
    	// whether or not that many were read; a shorter stream compares leftover zeros in the
    	// fresh buffer.
    	boolean BOM16LE = streamBuffer[0] == -1 && streamBuffer[1] == -2; //FF FE
    	// Returning here skips the scan, so the two BOM bytes stay at streamBufferIndex 0 and are
    	// passed on to the reader.
    	if (BOM16LE) return "utf-16";
    			
    	boolean BOM8 = streamBuffer[0] == -17 && streamBuffer[1] == -69 && streamBuffer[2] == -65; //EF BB BF
    	// The UTF-8 BOM is always skipped in the replayed bytes, but unless a docType is found it
    	// is restored by the reset to 0 at the end.
    	if (BOM8) {
    		streamBufferIndex = 3;
    		encoding = "utf-8";
    	}
    	
    	skipProlog = streamBufferIndex;
    	c = streamBufferIndex;
        // parseState -1 detects the kind of document, 0 finds <head, 1 reads <meta tags, 2 matches
        // "noscript", 3 waits for </n, 4 and 5 read the XML encoding attribute, 9 matches </head.
        // Reaching 99 stops the scan.
        while (c < bufSize && parseState < 99) {
        	// Each byte is cast straight to char, so the matching is byte-wise and only works for
        	// ASCII-compatible encodings.
        	char ch = Character.toLowerCase((char) streamBuffer[c++]);
        	switch (parseState) {
	        	case -1: //Check for XML or HTML doctype
        			switch (scanState) {
		        		case 0: //Seek <
		        			if (ch == '<') scanState = 1;
		        			else skippingWhiteSpace = skippingWhiteSpace && Character.isWhitespace(ch);
		        			break;
		        		case 1: //Seek [?rhmn!]
		        			// <?xml and <rss are accepted only when nothing but whitespace
		        			// precedes the first '<'.
		        			if (ch == '?' && skippingWhiteSpace) {
		        				scanState = 2; //start seeking for <?xml
		        			} else if (ch == 'r' && skippingWhiteSpace) {
		        				scanState = 5; //start seeking for <rss
		        			} else if (ch == 'h') {
		        				parseState = 0; //start seeking for <html> 
		        				scanState = 2;
		        			} else if (ch == 'm') {
		        				parseState = 1; //start seeking for <meta> 
		        				scanState = 2;
		        			} else if (ch == 'n') {
		        				parseState = 2; //start seeking for <noscript> 
		        				scanState = 0;
		        			} else if (ch == '!') {
		        				scanState = 7; //start seeking for a comment <!-- --!
		        			} else {
		        				parseState = -1;
		        				scanState = 0;
		        			}
		        			break;
		        		case 2: //Seek [x]
		        			if (ch == 'x') scanState = 3;
		        			else {
		        				parseState = 0;
		        				scanState = 0;
		        			}
		        			break;
		        		case 3: //Seek [m]
		        			if (ch == 'm') scanState = 4;
		        			else {
		        				parseState = 0;
		        				scanState = 0;
		        			}
		        			break;
		        		case 4: //Seek [l]
		        			if (ch == 'l') {
		        				//<?xml
		        				docType = "xml";
		        				// c is one past 'l', so c - 5 is the index of '<' in "<?xml"; for
		        				// example, at offset 0 c is 5 and skipProlog becomes 0.
		        				skipProlog = c - 5; //(start of '<' from the current position);
		        				parseState = 4; //start seeking for encoding="xxxxx"
		        				scanState = 0;
		        			} else {
		        				//Not an XML document (continue)
		        				parseState = 0;
		        				scanState = 0;
		        				skipProlog = streamBufferIndex;
		        			}
		        			break;
		        		case 5: //Seek [s]
		        			if (ch == 's') scanState = 6;
		        			else {
		        				//Not an rss tag
		        				parseState = 0;
		        				scanState = 0;
		        			}
		        			break;
		        		case 6: //Seek [s]
		        			if (ch == 's') {
		        				//<rss
		        				docType = "xml";
		        				// Same for "<rss": c is one past the second 's', so c - 4 points
		        				// at '<'.
		        				skipProlog = c - 4; //(start of '<' of <rss);
		        				parseState = 99;
		        			} else {
		        				//Not an XML document (continue)
		        				parseState = 0;
		        				scanState = 0;
		        				skipProlog = streamBufferIndex;
		        			}
		        			break;
		        		case 7: //<!-
		        			if (ch == '-') scanState = 8;
		        			else if (ch == '<') scanState = 1; //higth prio comment parsing
		        			else scanState = 0; //low prio comment parsing
		        			break;
		        		case 8: //<!--
		        			if (ch == '-') scanState = 9;
		        			else if (ch == '<') scanState = 1;//higth prio comment parsing
		        			else scanState = 0; //low prio comment parsing
		        			break;
		        		case 9: //<!The comment
		        			if (ch == '-') scanState = 10;
		        			//<!-- ignoring comments
		        			break;
		        		case 10: //<!The comment-
		        			if (ch == '-') scanState = 11;
		        			else scanState = 9;
		        			break;
		        		case 11: //<!The comment-- 
		        			if (ch == '>') scanState = 0;
		        			else if (ch == '-') scanState = 10;
		        			else scanState = 9;
		        			break;
	        			default:
	        		}
	        		break;
	        	case 0: //Check for HTML doctype
	        		docType = "html";
        			switch (scanState) {
        				case 0: //Seek '<'
		        			if (ch == '<') scanState = 1;
		        			else scanState = 0;		        			
		        			break;
        				case 1: //Seek '[hmn]'
        					if (ch == 'h') scanState = 2;
		        			else if (ch == 'm') {
		        				parseState = 1; //start seeking for <meta> 
		        				scanState = 2;
		        			} else if (ch == 'n') {							
		        				parseState = 2; //start seeking for <noscript>
		        				scanState = 0;
		        			} else scanState = 0;
		        			break;
        				case 2: //Seek '[e]'
        					if (ch == 'e') scanState = 3;
		        			else scanState = 0;		        			
		        			break;
        				case 3: //Seek '[a]'
        					if (ch == 'a') scanState = 4;
		        			else scanState = 0;
		        			break;
        				case 4: //Seek '[d]'
        					if (ch == 'd') {
        						//Found <head
        						scanState = 5;
        					} else scanState = 0;
		        			break;
        				case 5: //Seek '>'
        					if (ch == '>') {
        						parseState = 1;
        						scanState = 0;
        					} else if (ch == ' ') {
        						scanState = 6;
        					} else scanState = 0;
		        			break;
        				case 6: //Seek '>'
        					if (ch == '>') {
        						parseState = 1;
        						scanState = 0;
        					}
		        			break;
		        		default: scanState = 0;
        			}
		        	break;
	        	case 1: //Check for <meta> tag (with charset in Content-type )
	        		docType = "html";
        			switch (scanState) {
        				case 0: //Seek '<'
		        			if (ch == '<') scanState = 1;
		        			else scanState = 0;		        			
		        			break;
		        		case 1: //Seek '[mn/]'
		        			if (ch == 'm') scanState = 2;
		        			else if (ch == 'n') {							
		        				parseState = 2;
		        				scanState = 0;
		        			} else if (ch == '/') {
		        				parseState = 9;
		        				scanState = 0;
		        			} else scanState = 0;
		        			break;
		        		case 2: //Seek '[e]'
		        			if (ch == 'e') scanState = 3;
		        			else scanState = 0;		        			
		        			break;
		        		case 3: //Seek '[t]'
		        			if (ch == 't') scanState = 4;
		        			else scanState = 0;
		        			break;
		        		case 4: //Seek '[a]'
		        			if (ch == 'a') {
		        				//Look for attributes
		        				final HashMap<String, String> attList = new HashMap<String, String>();
		        				// The meta tag is consumed here, so c jumps past its closing '>'.
		        				// Attribute values come back wrapped in '"' by parseHTMLMetaTag,
		        				// which is why they are compared with quotes and trimmed with
		        				// length()-1.
		        				c = parseHTMLMetaTag(c, attList);
		        				String value = attList.get("http-equiv");
		        				if (value != null) {
		        					if (value.equalsIgnoreCase("\"content-type\"")) {
		        						//<meta http-equiv="Content-Type" content="text/html; charset=utf-8"
		        						String content = attList.get("content");
		        						if (content != null) {
		        							int ind = content.toLowerCase().indexOf("charset=");
		        							if (ind >= 0) {
				    							// ind+8 skips "charset="; the final char dropped is
				    							// the closing quote added by parseHTMLMetaTag. A
				    							// later matching meta tag overwrites an earlier
				    							// encoding.
				    							encoding = content.substring(ind+8, content.length()-1).trim().toLowerCase();
				    						}
		        						} else {
		        							String charset = attList.get("charset");
		        							if (charset != null) {
		        								encoding = charset.substring(1, charset.length()-1).toLowerCase();
		        							}
		        						}
		        					} else if (value.equalsIgnoreCase("\"refresh\"")) {
		        						String content = attList.get("content"); //<meta http-equiv="refresh" content="300;URL=..."
		        						if (content != null) {
		        							int ind = content.toLowerCase().indexOf("url=");
		        							if (ind >= 0)
		        								redirectUrl = content.substring(ind+4, content.length()-1).trim();
		        							// An empty URL (for example content="0;url=") is
		        							// reported as no redirect.
		        							if (redirectUrl != null && redirectUrl.length() == 0) redirectUrl = null;
		        						}
		        					}
		        				} else {
		        					//<meta charset="utf-8">
		        					String charset = attList.get("charset");
		        					if (charset != null && charset.length() > 1) encoding = charset.substring(1, charset.length()-1).toLowerCase();
		        				}
		        				parseState = 1;
		        			}
	        				scanState = 0;
		        			break;
		        		default: scanState = 0;
		        	}
	        		break;
	        	case 2: //Check for <noscript> 
	        		switch (scanState) {
	        			case 0: //Seek [o]
	        				if (ch == 'o') scanState = 1;
	        				else {
	        					scanState = 0;
	        					// Any mismatch in "noscript" falls back to scriptState, which is
	        					// -1 until a <noscript> has been seen, sending the scan back to
	        					// document-type detection.
	        					parseState = scriptState;//exit the noscript -mode
	        				}
	        				break;
	        			case 1: //Seek [s]
	        				if (ch == 's') scanState = 2;
	        				else {
	        					scanState = 0;
	        					parseState = scriptState;//exit the noscript -mode
	        				}
	        				break;
	        			case 2: //Seek [c]
	        				if (ch == 'c') scanState = 3;
	        				else {
	        					scanState = 0;
	        					parseState = scriptState;//exit the noscript -mode
	        				}
	        				break;
	        			case 3: //Seek [r]
	        				if (ch == 'r') scanState = 4;
	        				else {
	        					scanState = 0;
	        					parseState = scriptState;//exit the noscript -mode
	        				}
	        				break;
	        			case 4: //Seek [i]
	        				if (ch == 'i') scanState = 5;
	        				else {
	        					scanState = 0;
	        					parseState = scriptState;//exit the noscript -mode
	        				}
	        				break;
	        			case 5: //Seek [p]
	        				if (ch == 'p') scanState = 6;
	        				else {
	        					scanState = 0;
	        					parseState = scriptState;//exit the noscript -mode
	        				}
	        				break;
	        			case 6: //Seek [t]
	        				if (ch == 't') scanState = 7;
	        				else {
	        					scanState = 0;
	        					parseState = scriptState;//exit the noscript -mode
	        				}
	        				break;
	        			case 7: //Seek [>]
	        				if (ch == '>') {
	        					//<noscript>, ignore content
	        					if (scriptState == 3) {
	        						//we were inside a </script>, exit and restart normal parsing
	        						scanState = 0;
	        						scriptState = 1;
	        						parseState = scriptState;
	        					} else {
	        						scanState = 0;
	        						scriptState = 3;
	        						parseState = scriptState;
	        					}
	        				} else {
	        					scanState = 0;
	        					parseState = 1;
	        				}
	        				break;
	        			default:
	        				scanState = 0;
	        				parseState = 1;
	        		}
	        		break;
	        	case 3: //Exit if we finds the end of noscript tag </n
	        		switch (scanState) {
	        			case 0: //Seek [<]
	    					if (ch == '<') scanState = 1;
	    					break;
	        			case 1: //Seek [/]
	    					if (ch == '/') scanState = 2;
	    					else scanState = 0;
	    					break;
	        			case 2: //Seek [n]
	    					if (ch == 'n') { 
	    						scanState = 0;
	    						parseState = 2;//exit and restart
	    					} else scanState = 0;
	    					break;
	        		}
	        		break;
	        	case 4: //Check for encoding="UTF-8"
	        		// A '>' ends the XML declaration: scanState 99 hits the default case and
	        		// resets to 0, so the scan continues searching without a match inside this
	        		// declaration.
	        		if (ch == '>') scanState = 99;
	        		switch (scanState) {
	        			case 0: //Seek [e]
	        				if (ch == 'e') scanState = 1;
	        				else scanState = 0;	        		
	        				break;
	        			case 1: //Seek [n]
	        				if (ch == 'n') scanState = 2;
	        				else scanState = 0;	        		
	        				break;
	        			case 2: //Seek [c]
	        				if (ch == 'c') scanState = 3;
	        				else scanState = 0;
	        				break;
	        			case 3: //Seek [o]
	        				if (ch == 'o') scanState = 4;
	        				else scanState = 0;
	        				break;
	        			case 4: //Seek [d]
	        				if (ch == 'd') scanState = 5;
	        				else scanState = 0;
	        				break;
	        			case 5: //Seek [i]
	        				if (ch == 'i') scanState = 6;
	        				else scanState = 0;
	        				break;
	        			case 6: //Seek [n]
	        				if (ch == 'n') scanState = 7;
	        				else scanState = 0;
	        				break;
	        			case 7: //Seek [g]
	        				if (ch == 'g') scanState = 8;
	        				else scanState = 0;
	        				break;
	        			case 8: //Seek [=]
	        				if (ch == '=') scanState = 9;
	        				else if (ch != ' ') parseState = 99; //not an XML document (stop)
	        				break;
	        			case 9: //Seek ['\"]
	        				if (ch == '"' || ch == '\'') {
	        					parseState = 5; //start seeking for encoding value
	        					start = c;
	        					quote = ch;
	        					scanState = 0;
	        				} else if (ch != ' ') {
	        					parseState = 99; //not an XML document (stop)
	        				}
	        				break;
	        			default:
	        				scanState = 0;
	        		}
	        		break;
	        	case 5: //Get encoding value
	        		if (ch == quote || ch == ' ' || ch == '>') {
	        			// start is just past the opening quote and c is one past the terminator,
	        			// so the length c-start-1 excludes both; encoding="utf-8" gives "utf-8". A
	        			// space or '>' also ends the value.
	        			encoding = new String (streamBuffer, start, c-start-1).toLowerCase();
	        			//stop processing the rest of the document
	        			parseState = 99;
	        		}
	        		break;
	        	case 9: //Check for the end of the head section </head>
	        		//Do not set the docType to html         	 	        		
        			switch (scanState) {
        				case 0: //Seek 'h'
		        			if (ch == 'h') scanState = 1;
		        			else {
		        				scanState = 0;
		        				parseState = 1;
		        			}
		        			break;
        				case 1: //Seek 'e'
        					if (ch == 'e') scanState = 2;
		        			else {
		        				scanState = 0;
		        				parseState = 1;
		        			}
		        			break;
        				case 2: //Seek '[a]'
        					if (ch == 'a') scanState = 3;
		        			else {
		        				scanState = 0;
		        				parseState = 1;
		        			}
		        			break;
        				case 3: //Seek '[d]'
        					if (ch == 'd') {
        						//Found </head
        						scanState = 4;
        					} else {
	        					scanState = 0;
	        					parseState = 1;
	        				}
		        			break;
        				case 4: { //Seek '>'
        					if (ch == '>') {
        						parseState = 99;
        					} else {
		        				scanState = 0;
		        				parseState = 1;
		        			}
		        			break;
        				}
		        		default: {
        					scanState = 0;
        					parseState = 1;
        					break;
        				}
        			}
		        	break;
	        }
        }
      	// defaultEncoding is null when the one-argument constructor is used, so getEncoding may
      	// return null.
      	if (encoding == null) encoding = defaultEncoding;
      	if (docType != null) {
      		// With a known docType, output starts at the XML prolog or <rss; any leading
      		// whitespace or BOM is skipped. Otherwise all buffered bytes are replayed.
      		if (skipProlog > streamBufferIndex) streamBufferIndex = skipProlog;
      	} 
      	else streamBufferIndex = 0; //Go back to the start of the file
        return encoding;
    }

    public int read() throws IOException {
    	if (streamBufferIndex < bufSize) {
    		// Masking converts the signed byte to the 0..255 range required by InputStream.read().
    		return streamBuffer[streamBufferIndex++] & 0xff;
    	} 
   		return is.read();
    }

    public int read(byte[] b) throws IOException {
    	int len = -1; 
    	int i = 0;
    	while (streamBufferIndex < bufSize && i < b.length) {
    		b[i++] = streamBuffer[streamBufferIndex++];
    	}
    	// Returns only buffered bytes while any remain, even if fewer than b.length; the wrapped
    	// stream is read only after the buffer is drained.
    	if (i > 0) len = i; 
    	else len = is.read(b);
        return len;
    }

    public int read(byte[] b, int off, int len) throws IOException {
    	if (len > b.length - off) throw new IndexOutOfBoundsException("len > b.length - off");
    	else if (streamBufferIndex < bufSize) {
    		int i = 0; 
    		while (streamBufferIndex < bufSize && i+off < b.length && i < len) {
    			b[off+i] = streamBuffer[streamBufferIndex];
    			i++;
    			streamBufferIndex++;
    		}
    		// As in read(byte[]), a call never mixes buffered and stream bytes. For len 0 with
    		// buffered bytes left it returns 0.
    		return i;
    	}
    	return is.read(b, off, len);
    }

    public void close() throws IOException {
    	// Dropping the buffer means any read after close that still has buffered bytes throws
    	// NullPointerException.
    	streamBuffer = null;
    	super.close();
    	// super.close() already closes the wrapped stream held as "in", which is the same object
    	// as "is", so it is closed twice.
    	is.close();
    }
            
}
