package it.jrc.htmlparser;

import java.io.IOException;
import java.io.Writer;

/**
 * Turns the body of an HTMLDocument into plain text: each line trimmed, runs of blank lines
 * kept as one blank line.
 */
public class TextFilter {

	private String plainText = null;

	public TextFilter() {
	}

	/**
	 * Filters the document's text; when out is not null the plain text is also written to it.
	 * Returns false when there is no document or the text cannot be written.
	 */
	public boolean parse(HTMLDocument doc, Writer out) {
		plainText = null;
		if (doc == null || doc.getBodyText() == null) {
			return false;
		}
		StringBuilder sb = new StringBuilder();
		boolean blank = true;
		for (String line : doc.getBodyText().split("\\r?\\n")) {
			String t = line.replaceAll("[\\s\\u00A0]+", " ").trim();
			if (t.length() == 0) {
				if (!blank) sb.append(System.lineSeparator());
				blank = true;
			} else {
				sb.append(t).append(System.lineSeparator());
				blank = false;
			}
		}
		plainText = sb.toString().trim();
		if (out != null) {
			try {
				out.write(plainText);
				out.flush();
			} catch (IOException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The text made by the last successful parse; null before it.
	 */
	public String getPlainText() {
		return plainText;
	}
}
