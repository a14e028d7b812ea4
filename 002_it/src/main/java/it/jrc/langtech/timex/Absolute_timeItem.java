/*
 * Holds the parts of an absolute date or time as strings, from decade down to second, plus day
 * period and time zone, all reported with the fixed subtype "date". Each part has a plain getter
 * and setter except the time zone, whose setter rewrites GMT spellings into a signed offset before
 * storing it. The position flag accessors accept and return only -1 or 1 and throw otherwise. A
 * private helper tests whether a string parses as an int.
 */
package it.jrc.langtech.timex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is for TIMEX items of type "absolute time".
 * 
 */
public class Absolute_timeItem extends GenericTimexItem {
	/**
	 * Stored as given; none of these setters validates or converts its value.
	 */
	protected String decade;
	protected String year;
	protected String season;
	protected String month;
	protected String week_of_year;
	protected String day_of_week;
	protected String day_of_month;
	protected String hour;
	protected String minute;
	protected String second;
	private String day_period;
	private String time_zone;
	// each absolute_time timex is of subtype "date".
	// this field hides the parent's "subtype" attribute in GenericTimexItem
	String subtype = "date";
	
	//Methods

	public int getPositionFlag() throws Exception{
		// The check runs on read as well as on write, so a stored flag other than -1 or 1 that did
		// not come through setPositionFlag still throws here.
		if((positionFlag!=-1) && (positionFlag!=1)) throw new Exception("position flag has bad value in getPostionFlag");
		else return positionFlag;
	}
	public void setPositionFlag(int positionFlag) throws Exception {
		if((positionFlag!=-1) && (positionFlag!=1)) throw new Exception("position flag is given bad value in setPositionFlag");
		else this.positionFlag = positionFlag;
	}
	public String getdecade() {
		return decade;
	}
	public void setdecade(String decade) {
		this.decade = decade;
	}
	public String getyear() {
		return year;
	}
	public void setyear(String year) {
		this.year = year;
	}
	public String getmonth() {
		return month;
	}
	public void setmonth(String month) {
		this.month = month;
	}
	public String getweek_of_year() {
		return week_of_year;
	}
	public void setweek_of_year(String week_of_year) {
		this.week_of_year = week_of_year;
	}
	public String getday_of_week() {
		return day_of_week;
	}
	public void setday_of_week(String day_of_week) {
		this.day_of_week = day_of_week;
	}
	public String getday_of_month() {
		return day_of_month;
	}
	public void setday_of_month(String day_of_month) {
		this.day_of_month = day_of_month;
	}
	public String gethour() {
		return hour;
	}
	public void sethour(String hour) {
		this.hour = hour;
	}
	public String getminute() {
		return minute;
	}
	public void setminute(String minute) {
		this.minute = minute;
	}
	public String getsecond() {
		return second;
	}
	public void setsecond(String second) {
		this.second = second;
	}
	public String getday_period() {
		return day_period;
	}
	public void setday_period(String day_period) {
		this.day_period = day_period;
	}
	public String gettime_zone() {
		return time_zone;
	}
	public String getsubtype() {
		return subtype;
	}
	public void settime_zone(String time_zone) {
		// The five patterns are tried in order with matches(), so the whole string must fit,
		// ignoring case: "GMT" becomes "Z", "GMT+5" becomes "+05", "gmt+5:30" becomes "+05:30" and
		// "GMT-11" becomes "-11". A non-null string that fits none of them leaves the previously
		// stored zone unchanged, while null clears it.
		if (time_zone != null) {
			Pattern p1 = Pattern.compile ("GMT", Pattern.CASE_INSENSITIVE);
			Pattern p2 = Pattern.compile ("(GMT)([+-])([0-9])", Pattern.CASE_INSENSITIVE);
			Pattern p3 = Pattern.compile ("(GMT)([+-])([0-9])(:)([0-9][0-9])", Pattern.CASE_INSENSITIVE);
			Pattern p4 = Pattern.compile ("(GMT)([+-])([0-9][0-9])", Pattern.CASE_INSENSITIVE);
			Pattern p5 = Pattern.compile ("(GMT)([+-])([0-9][0-9])(:)([0-9][0-9])", Pattern.CASE_INSENSITIVE);
			Matcher m1 = p1.matcher (time_zone);
			Matcher m2 = p2.matcher (time_zone);
			Matcher m3 = p3.matcher (time_zone);
			Matcher m4 = p4.matcher (time_zone);
			Matcher m5 = p5.matcher (time_zone);
			if (m1.matches()) {
				this.time_zone = "Z";
			}			
			else if (m2.matches()) {
				// A one-digit hour is padded to two digits with a leading zero.
				this.time_zone = m2.group(2).concat("0").concat(m2.group(3));
			}
			else if (m3.matches()) {
				this.time_zone = m3.group(2).concat("0").concat(m3.group(3)).concat(m3.group(4)).concat(m3.group(5));
			}
			else if (m4.matches()) {
				this.time_zone = m4.group(2).concat(m4.group(3));
			}
			else if (m5.matches()) {
				// when the minutes are 00 they are dropped (e.g. GMT-01:00 becomes -01)
				if (m5.group(5).equals("00")) {
					this.time_zone = m5.group(2).concat(m5.group(3));
				}
				else {
					this.time_zone = m5.group(2).concat(m5.group(3)).concat(m5.group(4)).concat(m5.group(5));
				}
			}
		} // end if not null
		else this.time_zone = time_zone;
	}
	/**
	 * True only when Integer.parseInt accepts the whole string; null, empty or blank text,
	 * decimals and values outside the int range all give false.
	 */
	private static boolean IsInteger(String s) {
	    boolean result = true;

	    try {
	        Integer.parseInt(s);
	    } catch(NumberFormatException nfe) {
	        result = false;
	    }

	    return result;
	}

	
}
