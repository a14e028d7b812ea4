/*
 * Extends BasicDocument by keeping a SimpleDateFormat alongside the id, date, title and content
 * that go to the parent, and getFormat hands that format back.
 */
package it.jrc.langtech.timex.io;

import it.jrc.langtech.BasicDocument;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SubtypedBasicDocument extends BasicDocument {

	SimpleDateFormat format;
	
	public SubtypedBasicDocument(String _aid, Date _date, String _title, String _content ,SimpleDateFormat format) {
		super(_aid, _date, _title, _content);
		this.format = format;
	}

	public SimpleDateFormat getFormat() {
		return this.format;
	}
}
