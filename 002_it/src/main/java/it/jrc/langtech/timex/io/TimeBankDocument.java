/*
 * TimeBank document subtype that forwards every constructor argument to SubtypedBasicDocument, and
 * its getFormat returns the stored format unchanged.
 */
package it.jrc.langtech.timex.io;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeBankDocument extends SubtypedBasicDocument {
	public TimeBankDocument(String _aid, Date _date, String _title, String _content, SimpleDateFormat format) {
		super(_aid, _date, _title, _content, format);
	}
	
	@Override public SimpleDateFormat getFormat(){
		return this.format;
	}
}
