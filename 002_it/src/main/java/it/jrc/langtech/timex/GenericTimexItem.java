package it.jrc.langtech.timex;

import it.jrc.langtech.timex.annotation.AnnotationItem;

import java.util.GregorianCalendar;

/**
 * What every normalized time expression (TIMEX) holds: its span and matched text (from
 * AnnotationItem), the grammar attributes common to all kinds (type, subtype, granularity, mod,
 * reference type, rule, signal), the calendars it was resolved to, and its values in the TIMEX2,
 * TIMEX3 formats and the emmValue format. Each kind of timex (Date, PeriodItem, DurationItem, ...) extends it and
 * computes its own values.
 */
public class GenericTimexItem extends AnnotationItem {

	protected int id;
	protected String myDocId;

	/* the resolved date, moved to GMT, and the same date as written in the text */
	protected GregorianCalendar calendar;
	protected GregorianCalendar calendar_nn;

	protected String type;
	protected String subtype;
	protected String timeMLtype;
	protected String gran;
	protected String mis_gran;
	protected String mod;
	protected String ref_type;
	protected String rule;
	protected String signal;

	/* the TIMEX2, TIMEX3 and emmValue values */
	protected String value;
	protected String timex3value;
	protected String emmValue;

	protected FrontexRepresentation frontex_slots;

	/* -1 when the timex was found in the title, 1 when it was found in the content */
	protected int positionFlag;

	/* the timex this one was resolved against */
	public GenericTimexItem anchor_timex;

	public GenericTimexItem() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMatch(String match) {
		this.match = match;
	}

	public void setMyDocId(String myDocId) {
		this.myDocId = myDocId;
	}

	public GregorianCalendar getcalendar() {
		return calendar;
	}

	public GregorianCalendar getcalendar_nn() {
		return calendar_nn;
	}

	public String gettype() {
		return type;
	}

	public void settype(String type) {
		this.type = type;
	}

	public String getsubtype() {
		return subtype;
	}

	public void setsubtype(String subtype) {
		this.subtype = subtype;
	}

	public String getTimeMLtype() {
		return timeMLtype;
	}

	public void setTimeMLtype(String timeMLtype) {
		this.timeMLtype = timeMLtype;
	}

	public String getgran() {
		return gran;
	}

	public void setgran(String gran) {
		this.gran = gran;
	}

	public String getmis_gran() {
		return mis_gran;
	}

	public String getmod() {
		return mod;
	}

	public void setmod(String mod) {
		this.mod = mod;
	}

	public String getref_type() {
		return ref_type;
	}

	public void setref_type(String ref_type) {
		this.ref_type = ref_type;
	}

	public void setrule(String rule) {
		this.rule = rule;
	}

	public void setsignal(String signal) {
		this.signal = signal;
	}

	public int getPositionFlag() throws Exception {
		// Any value other than -1 or 1 throws, including the 0 of an item whose flag was never
		// set.
		if ((positionFlag != -1) && (positionFlag != 1)) throw new Exception("position flag has bad value in getPostionFlag");
		else return positionFlag;
	}

	public void setPositionFlag(int positionFlag) throws Exception {
		if ((positionFlag != -1) && (positionFlag != 1)) throw new Exception("position flag is given bad value in setPositionFlag");
		else this.positionFlag = positionFlag;
	}

	public String getTimex2Value() {
		return value;
	}

	/**
	 * Each kind of timex computes its TIMEX2 value from its own fields; a bare item has none.
	 */
	public void setTimex2Value() {
	}

	public String getTimex3Value() {
		return timex3value;
	}

	public String getemmValue() {
		return emmValue;
	}

	public FrontexRepresentation getFrontexSlots() {
		return frontex_slots;
	}

	/**
	 * The kinds with a calendar fill the start and end slots themselves; for the others the slots
	 * stay unknown.
	 */
	public void setFrontexSlots() {
		// Each call builds a new representation, replacing any slots filled before.
		frontex_slots = new FrontexRepresentation();
	}

	/**
	 * Takes the signal word (such as "since" or "until") out of the span, so that the span and the
	 * matched text cover the time expression alone. A signal at the start moves the start past it
	 * and the blanks after it; a signal at the end moves the end before it and the blanks before
	 * it. A signal not found at either end leaves the span as it is.
	 */
	public void expelSignal() {
		// With no signal or no match there is nothing to take out.
		if (signal == null || signal.trim().length() == 0 || match == null)
			return;
		// Matching is case-sensitive on the trimmed signal, so "Since" is not taken out of "since
		// 2010".
		String s = signal.trim();
		// The length check keeps a match that is only the signal from becoming empty.
		if (match.startsWith(s) && match.length() > s.length()) {
			String rest = match.substring(s.length());
			String trimmed = rest.replaceFirst("^\\s+", "");
			// The start moves past the signal and the blanks after it: "since 2010" with posFrom
			// 10 becomes "2010" with posFrom 16.
			posFrom += match.length() - trimmed.length();
			match = trimmed;
		} else if (match.endsWith(s) && match.length() > s.length()) {
			String rest = match.substring(0, match.length() - s.length());
			String trimmed = rest.replaceFirst("\\s+$", "");
			// The end moves back by the signal and the blanks before it: "May 5 onwards" with
			// posTo 20 becomes "May 5" with posTo 12.
			posTo -= match.length() - trimmed.length();
			match = trimmed;
		}
	}
}
