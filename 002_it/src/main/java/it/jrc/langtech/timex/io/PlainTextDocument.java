/*
 * Document subtype that passes all five constructor arguments to SubtypedBasicDocument and returns
 * that same stored date format from getFormat.
 */
package it.jrc.langtech.timex.io;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlainTextDocument extends SubtypedBasicDocument {
	public PlainTextDocument(String _aid, Date _date, String _title, String _content, SimpleDateFormat format) {
		super(_aid, _date, _title, _content, format);
	}
	
	@Override public SimpleDateFormat getFormat(){
		return this.format;
	}
}
