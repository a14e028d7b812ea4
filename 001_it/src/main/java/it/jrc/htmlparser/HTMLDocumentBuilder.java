package it.jrc.htmlparser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.HtmlParser;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Builds an HTMLDocument from an HTML page; the parsing itself is done by Tika's HtmlParser.
 */
public class HTMLDocumentBuilder {

	/**
	 * Longest page, in characters, that is parsed; anything beyond is cut off. Shared by all
	 * builders.
	 */
	private static int maxHTMLDocLen = Integer.MAX_VALUE;

	/**
	 * Applies to every builder, since the limit is static; the read loop reads it afresh on each
	 * pass.
	 */
	public static void setMaxHTMLDocLen(int len) {
		maxHTMLDocLen = len;
	}

	public HTMLDocumentBuilder() {
	}

	/**
	 * Reads the page from the stream in the given charset (at most maxHTMLDocLen characters) and
	 * parses it. Throws when the page cannot be read or parsed.
	 */
	public HTMLDocument parse(InputStream in, String charset) throws Exception {
		StringBuilder page = new StringBuilder();
		// An unknown charset name throws here, before anything is read.
		try (Reader reader = new InputStreamReader(in, Charset.forName(charset))) {
			char[] buf = new char[4096];
			int numRead;
			// The length check comes first, so nothing more is read once the limit is reached.
			while (page.length() < maxHTMLDocLen && (numRead = reader.read(buf)) != -1) {
				// The last chunk is cut to fit: with a limit of 10000 and 8192 chars already read,
				// a read of 4096 appends only 1808.
				page.append(buf, 0, Math.min(numRead, maxHTMLDocLen - page.length()));
			}
		}
		// The text is handed on as UTF-8 and the parser is told so, whatever the page's own
		// meta tags say.
		HtmlParser parser = new HtmlParser((stream, metadata) -> StandardCharsets.UTF_8);
		// A write limit of -1 lifts the handler's limit, so long bodies are not cut short by it.
		BodyContentHandler handler = new BodyContentHandler(-1);
		Metadata metadata = new Metadata();
		parser.parse(new ByteArrayInputStream(page.toString().getBytes(StandardCharsets.UTF_8)),
				handler, metadata, new ParseContext());
		// The title comes from the metadata Tika fills while parsing; the body comes from the
		// handler.
		return new HTMLDocument(metadata.get(TikaCoreProperties.TITLE), handler.toString());
	}
}
