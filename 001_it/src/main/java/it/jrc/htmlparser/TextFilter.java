package it.jrc.htmlparser;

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
	 * Filters the document's text (out is not used). Returns false when there is no document.
	 */
	public boolean parse(HTMLDocument doc, Writer out) {
		// Cleared first, so a failed call leaves no text from an earlier document.
		plainText = null;
		if (doc == null || doc.getBodyText() == null) {
			return false;
		}
		StringBuilder sb = new StringBuilder();
		// Starting as blank drops blank lines before the first line of text.
		boolean blank = true;
		// Both \n and \r\n end a line; a lone \r does not.
		for (String line : doc.getBodyText().split("\\r?\\n")) {
			// Non-breaking spaces are folded too, since \s alone does not match them.
			String t = line.replaceAll("[\\s\\u00A0]+", " ").trim();
			if (t.length() == 0) {
				if (!blank) sb.append(System.lineSeparator());
				blank = true;
			} else {
				sb.append(t).append(System.lineSeparator());
				blank = false;
			}
		}
		// The trim drops the separator after the last line.
		plainText = sb.toString().trim();
		return true;
	}

	/**
	 * The text made by the last successful parse; null before it.
	 */
	public String getPlainText() {
		return plainText;
	}
}
