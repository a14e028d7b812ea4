package it.jrc.langtech;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads a UTF-8 file that holds one document in two lines: the first line is the document date
 * (yyyy-MM-dd), a tab and the title; the second line is the text. The id is the file path. A first
 * line without a leading date gives a document without date, the whole line being its title.
 */
public class OneDocumentTwoLinesCR extends DocumentClusterReader {

	private String path;

	public OneDocumentTwoLinesCR(String path) {
		this.path = path;
	}

	@Override
	public DocumentCluster readNextCluster() throws Exception {
		// path is set to null after the first read, so the file is read only once and every later
		// call returns null.
		if (path == null)
			return null;
		String first, second;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			first = reader.readLine();
			second = reader.readLine();
		} finally {
			reader.close();
		}
		// An empty file gives an empty title and content rather than failing.
		String title = first == null ? "" : first;
		Date date = null;
		int tab = title.indexOf('\t');
		if (tab >= 0) {
			// Parsing with a ParsePosition returns null instead of throwing when the text before
			// the tab is no date; the tab then stays in the title.
			date = new SimpleDateFormat("yyyy-MM-dd").parse(title.substring(0, tab).trim(), new ParsePosition(0));
			if (date != null)
				title = title.substring(tab + 1);
		}
		DocumentCluster dc = new DocumentCluster(1);
		dc.addDoc(new BasicDocument(path, date, title, second == null ? "" : second));
		path = null;
		return dc;
	}
}
