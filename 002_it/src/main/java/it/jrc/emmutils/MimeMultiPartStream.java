/*
 * Splits a multipart/form-data body into its parts and exposes each part's body as a stream that
 * ends at the next delimiter. The delimiter is CR LF "--" plus the boundary, matched byte by byte
 * in read(). read() buffers partial matches and returns -1 on reaching the delimiter, and
 * atBoundary keeps it at -1 until nextPart() clears the flag and parses the header lines into the
 * shared MimeMultiPart. The constructor reads the preamble up to the first delimiter. After that,
 * callers alternate nextPart() with reading that part's body to -1, since nextPart() reads from
 * wherever the stream stands.
 */
package it.jrc.emmutils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Class to manage input stream of Mime multipart code with many streams or files;
 * this class read one single stream at time, either is attached file 
 * or parameter value.
 * The stream is finished when the InputStream.read() return -1; do not close the stream
 */
public class MimeMultiPartStream extends FilterInputStream {
	private static final boolean DEBUG = false;
	
	private InputStream is;
	/**
	 * Holds the bytes that matched the start of the delimiter, which read() replays from bp while
	 * bufsize counts those left; it also holds the two bytes after a delimiter that is not
	 * followed by CR LF.
	 */
	private int[] buffer = new int[256];
	/**
	 * Delimiter as ints: CR, LF, '-', '-', then the boundary characters.
	 */
	private int[] boundary;
	/**
	 * pending holds a CR that broke a partial match, so it is tried again as the start of the
	 * delimiter; -1 means none.
	 */
	private int bp = 0, bufsize = 0, pending = -1;
	/**
	 * atBoundary makes read() return -1 until nextPart() or close() clears it; endBoundary stays
	 * set once the closing delimiter or the end of input is seen.
	 */
	private boolean atBoundary = false, endBoundary = false;
	private MimeMultiPart mimePart = new MimeMultiPart();
	private ByteArrayOutputStream preamble;	
	
	/**
	 * Header fields of the current part, reset by init() before each part's headers are parsed.
	 */
	private class MimeMultiPart {
		String name, filename, encoding, type, charset;
		ArrayList<String> headers;
		
		public void init() {
			name = null;
			filename = null;
			encoding = null;
			type = "text/plain";
			charset = "us-ascii";
			headers = new ArrayList<String>();
		}
		
		public void parse(String header){
			headers.add(header);
			// Header names are matched case-sensitively at the start of the line.
			if (header.startsWith("Content-Disposition")) {
				// For 'Content-Disposition: form-data; name="f"; filename="a.txt"' the split gives
				// ': form-data', ' name="f"' and ' filename="a.txt"'; each value is cut between
				// the opening quote and the last character.
				String[] parts = header.substring("Content-Disposition".length()).split(";");
				if (parts!=null && parts.length>0) {
					for(int i=0; i<parts.length; i++) {
						String part = parts[i].trim();
						if (part.startsWith("name=")) {
							name = part.substring("name=\"".length(), part.length()-1);
						} else if(part.startsWith("filename=")) {
							filename = part.substring("filename=\"".length(), part.length()-1);
						}
					}
				}
			} else if (header.startsWith("Content-Type")) {
				int ind = header.indexOf(":");
				type = header.substring(ind+1).trim();
				ind = type.indexOf("charset=");
				if (ind>0) {
					// For 'Content-Type: text/html; charset=UTF-8' the charset becomes everything
					// after 'charset=', here UTF-8, and the type keeps only 'text/html'; without a
					// charset the whole value stays in type.
					charset = type.substring(ind+"charset=".length()).trim();
					String[] typeParts = type.split(";");
					type = typeParts[0].trim();
				}
			} else if (header.startsWith("Content-Transfer-Encoding")) {
				int ind = header.indexOf(":");
				encoding = header.substring(ind+1).trim();
			}		
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Part name = ").append(name).append(", type = ").append(type);
			sb.append(", encoding = ").append(encoding).append(", charset = ").append(charset);
			return sb.toString();
		}
	}
	
	public MimeMultiPartStream(HttpServletRequest request) throws IOException {
		super(request.getInputStream());
		is = request.getInputStream();
		String contentHeader = request.getHeader("content-type");
		if (contentHeader!=null) contentHeader = contentHeader.trim();
		String geBoundaryPattern = null;
		if (contentHeader!=null && contentHeader.startsWith("multipart/form-data")) {
			// Example: 'multipart/form-data; boundary="abc"' yields abc once the text after
			// 'boundary=' is cut at ';' and its quotes are stripped.
			int ind = contentHeader.indexOf("boundary=");
			if (ind>0 && boundary==null) {
				geBoundaryPattern = contentHeader.substring(ind+"boundary=".length()).trim();
				int end = geBoundaryPattern.indexOf(';');
				if (end>=0) geBoundaryPattern = geBoundaryPattern.substring(0, end).trim();
				if (geBoundaryPattern.length()>1 && geBoundaryPattern.startsWith("\"") && geBoundaryPattern.endsWith("\""))
					geBoundaryPattern = geBoundaryPattern.substring(1, geBoundaryPattern.length()-1);
			}
			// The boundary must be set before readPreamble(), because read() compares input
			// against it.
			setBoundary(geBoundaryPattern);
			preamble = readPreamble();
		} else {
			// Not multipart: both flags are set, so every read returns -1 and nextPart() returns
			// false, while preamble stays null.
			atBoundary = true;
			endBoundary = true;
		}
	}
	
	public MimeMultiPartStream(InputStream mimeStream, String geBoundaryPattern) throws IOException {
		super(mimeStream);
		is = mimeStream;
		setBoundary(geBoundaryPattern);
		preamble = readPreamble();
	}
	
	private void setBoundary(String geBoundaryPattern) {		
		// Four extra slots hold the CR LF '--' prefix, so boundary abc gives 7 entries.
		int size = geBoundaryPattern.length()+4;
		boundary = new int[size];
		// The buffer must hold a partial match plus the byte that broke it.
		if (buffer.length < size + 2) {
			buffer = new int[size + 2];
		}
		boundary[0] = '\r';
		boundary[1] = '\n';
		boundary[2] = '-';
		boundary[3] = '-';
		for(int i=0; i<geBoundaryPattern.length(); i++)
			boundary[i+4] = (int)geBoundaryPattern.charAt(i);
	}
	
	private ByteArrayOutputStream readPreamble() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int c = read();
		// Stops at the first value that is not positive, normally the -1 that read() gives at the
		// first delimiter.
		while(c>0) {
			bos.write(c);
			c = read();
		}
		return bos;
	}
	
	public ByteArrayOutputStream getPreamble() {
		return preamble;
	}
	
	private boolean next() {
		// reset attributes from previous part (if any)
		mimePart.init();
		return !endBoundary;
	}
	
	public boolean nextPart() throws IOException {
		if (next()) {
			// endBoundary is false here, so this reopens reading after the delimiter.
			atBoundary = endBoundary;
			ByteArrayOutputStream bos = readLine();
			// An empty first line means no headers and no part; otherwise header lines are parsed
			// up to the blank line that starts the body.
			if (bos.size()>0) {
				while (bos.size()>0) {
					String header = new String(bos.toByteArray());
					mimePart.parse(header);
					bos = readLine();
				}
				return true;		
			}
		}
		return false;
	}
	
	public String getName() {
		return mimePart.name;
	}
	
	public String getFilename() {
		return mimePart.filename;
	}
	
	public String getType() {
		return mimePart.type;
	}
	
	public String getCharSet() {
		return mimePart.charset;
	}
	
	public String getEncoding() {
		return mimePart.encoding;
	}
	
	public ArrayList<String> getHeaders() {
		return mimePart.headers;
	}

	public String getTextParam() throws IOException, UnsupportedEncodingException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b = read();
		while (b>=0) {
			bos.write(b);
			b = read();
		}
		// Decodes with the part's charset, us-ascii by default; an unknown charset name throws
		// UnsupportedEncodingException.
		return new String(bos.toByteArray(), mimePart.charset);
	}

	// reads one line up to CR LF and returns it without the line terminator
	private ByteArrayOutputStream readLine() throws IOException {
		boolean eol = false;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b = read();
		// State 1 means a CR was just read; only CR LF ends the line, and end of input ends it
		// with whatever was collected.
		int state = 0;
		while (b>=0 && !eol) {
			switch (state) {
			case 0: // out of CR LF
				if (b=='\r') {
					state = 1;
				} else {
					bos.write(b);
				}
				break;
			case 1: // CR
				if (b=='\n') {
					eol = true;
				} else {
					// alone CR, write it to stream - this is an alone CR
					bos.write('\r');
					bos.write(b);
					state = 0;
				}
				break;
			} // switch state
			if (!eol) b = read();
		}
		return bos;
	}	
	
	@Override
	public int read() throws IOException {
		int state = 0, b, lookahead;
		if (atBoundary) {
			return -1;
		}
		// Replays bytes buffered by an earlier partial match before any new input is read.
		if (bufsize>0) {
			bufsize--;
			return (int)buffer[bp++];
		}
		state = 0;
		if (pending>=0) {
			b = pending;
			pending = -1;
		} else {
			b = is.read();
		}
		// A '-' jumps to the '--' part of the delimiter, so a delimiter without a leading CR LF,
		// as at the start of the body, also matches.
		if (b=='-') {
			state = 2;
		}
		// Example with boundary abc: input '\r\n-x' buffers CR, LF and '-', then stops on 'x' and
		// stores it at buffer[3]; this call returns CR and the next three return LF, '-' and 'x'.
		while(b>=0 && state<boundary.length && b==boundary[state]) {
			buffer[bufsize++] = b;
			state++;
			b = is.read();
		}
		// End of input counts as the final delimiter, and read() reports -1 from then on.
		if (b<0) {
			atBoundary = true;
			endBoundary = true;
			return b;
		} else if (state==boundary.length) {
			// found the boundary
			atBoundary = true;
			bufsize = 0;
			bp = 0;
			// The two bytes after the delimiter decide its kind: '--' closes the body, and CR LF
			// starts the next part's headers.
			lookahead = is.read();
			if (b=='-' && lookahead=='-')
				endBoundary = true;
			else if (b!='\r' || lookahead!='\n') {
				if (b==-1 || lookahead==-1) {
					// EOF encountered: finish reading stream
					endBoundary = true;
				} else {
					// keep the two bytes following the boundary for the next reads
					buffer[bufsize++] = b;
					buffer[bufsize++] = lookahead;
				}
			}
			return -1;
		} else if (b=='\r') {
			// A mismatching CR may start the delimiter, so it is kept to be matched again by the
			// next read after the buffered bytes.
			pending = b;
			// bufsize already excludes the mismatching CR and is lowered once more for buffer[0],
			// which is returned now.
			bufsize--;
		} else {
			// Stored just past the matched bytes without raising bufsize, which still counts the
			// bytes left after buffer[0].
			buffer[bufsize] = b;
		}
		bp = 0;
		return (int)buffer[bp++];
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		if (b.length==0)
			return 0;
		int c = -1;
		int i=0;
		// Fills the whole array unless a delimiter or end of input comes first; returns -1 only
		// when no byte was read.
		while(i<b.length) {
			c = read();
			if (c<0) break;
			b[i++] = (byte) c;
		}
		if (i>0)
			return i;
		else
			return -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len>b.length-off)
			throw new IndexOutOfBoundsException("len > b.length - off");
		int c, i=0;
		c = -1;
		while(i<len){
			c = read();
			if (c<0) break;
			b[off+i++] = (byte) c;
		}
		if (i>0)
			return i;
		else
			return -1;
	}

	@Override
	public void close() throws IOException {
		// The underlying stream is closed only after the closing delimiter; before that, close()
		// just clears atBoundary, so reads continue past the delimiter without parsing headers.
		if (endBoundary) {
			is.close();
		} else {
			atBoundary = false;
		}
	}

}
