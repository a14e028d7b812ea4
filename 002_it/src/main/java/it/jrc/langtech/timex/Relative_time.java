package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.util.HashMap;

/**
 * Represents the core part of each timex instance.
 * It can be built either from the attribute names of the grammar
 * or from an attribute index map.
 */
public class Relative_time extends GenericTimexFS {

	private String mis_gran;
	private String season;
	private String month;
	private String week_of_year;
	private String day_of_week;
	private String day_of_month;
	private String hour;
	private String minute;
	private String second;
	protected String day_period;
	protected String time_zone_offset;
	protected String time_zone_code;

	public Relative_time (InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text)
	{
		// Each attribute index l is resolved to its grammar name for this intType, so the name is
		// looked up per slot rather than assumed from a fixed position.
		int l, numAttrValPairs = fs.getLen();
		for (l=0; l<numAttrValPairs; l++){
			String attributeName = myGInt.getAttributeName(intType, l);
			String value = fs.getValue(l);
			// Names are compared ignoring case; a name matching none of the branches is dropped
			// without error.
			if (attributeName.equalsIgnoreCase("season")) {
				this.season = value;
			} else if (attributeName.equalsIgnoreCase("month")) {
				this.month = value;
			} else if (attributeName.equalsIgnoreCase("week_of_year")) {
				this.week_of_year = value;
			} else if (attributeName.equalsIgnoreCase("day_of_week")) {
				this.day_of_week = value;
			} else if (attributeName.equalsIgnoreCase("day_of_month")) {
				this.day_of_month = value;
			} else if (attributeName.equalsIgnoreCase("time_of_day")) {
				this.time_of_day = value;
			} else if (attributeName.equalsIgnoreCase("hour")) {
				this.sethour(value);
			} else if (attributeName.equalsIgnoreCase("minute")) {
				this.setminute(value);
			} else if (attributeName.equalsIgnoreCase("second")) {
				this.second = value;
			} else if (attributeName.equalsIgnoreCase("day_period")) {
				this.setday_period(value);
			} else if (attributeName.equalsIgnoreCase("time_zone_code")) {
				this.settime_zone_code(value);
			} else if (attributeName.equalsIgnoreCase("time_zone_offset")) {
				this.settime_zone_offset(value);
			} else if (attributeName.equalsIgnoreCase("mis_gran")) {
				this.mis_gran = value;
			} else if (attributeName.equalsIgnoreCase("gran")) {
				this.gran = value;
			} else if (attributeName.equalsIgnoreCase("mod")) {
				this.mod = value;
			} else if (attributeName.equalsIgnoreCase("rule")) {
				this.rule = value;
			} else if (attributeName.equalsIgnoreCase("signal")) {
				this.signal = value;
			}
		}
		// Reference type, positions and match text are set only after the loop, so no attribute
		// can overwrite them.
		setref_type("no_ref");
		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		// End is inclusive, hence the +1; a match ending at start 3, end 7 yields
		// text.substring(3, 8), five characters. An end at or beyond text.length() throws.
		this.setMatch(text.substring(fs.getStart(), fs.getEnd()+1));
	}

	/**
	 * Reads every attribute by upper-case name through attrIndexMap instead of scanning names.
	 * Unlike the other constructor, "signal" is not read here, and hour and minute skip sethour
	 * and setminute.
	 */
	public Relative_time(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text,
			HashMap<String, Integer> attrIndexMap){

		this.season = fs.getValue(attrIndexMap.get("SEASON"));
		this.month = fs.getValue(attrIndexMap.get("MONTH"));
		this.day_of_week = fs.getValue(attrIndexMap.get("DAY_OF_WEEK"));
		this.day_of_month = fs.getValue(attrIndexMap.get("DAY_OF_MONTH"));
		this.time_of_day = fs.getValue(attrIndexMap.get("TIME_OF_DAY"));
		String hour = fs.getValue(attrIndexMap.get("HOUR"));
		// non-numeric values have the form "a-b" and are reduced to a - b
		if(hour != null && !hour.matches("\\d+")){
			this.hour = String.valueOf(Integer.parseInt(hour.split("-")[0]) - Integer.parseInt(hour.split("-")[1]));
		} else {
			// Purely numeric or null values are stored as they are, without the normalization
			// sethour applies.
			this.hour = hour;
		}

		String minute = fs.getValue(attrIndexMap.get("MINUTE"));
		// Same reduction as for hour: "45-15" becomes "30".
		if(minute != null && !minute.matches("\\d+")){
			this.minute = String.valueOf(Integer.parseInt(minute.split("-")[0]) - Integer.parseInt(minute.split("-")[1]));
		} else {
			this.minute = minute;
		}
		this.second = fs.getValue(attrIndexMap.get("SECOND"));
		this.day_period = fs.getValue(attrIndexMap.get("DAY_PERIOD"));
		this.time_zone_code = fs.getValue(attrIndexMap.get("TIME_ZONE_CODE"));
		this.time_zone_offset = fs.getValue(attrIndexMap.get("TIME_ZONE_OFFSET"));
		this.mis_gran = fs.getValue(attrIndexMap.get("MIS_GRAN"));
		this.gran = fs.getValue(attrIndexMap.get("GRAN"));
		this.mod = fs.getValue(attrIndexMap.get("MOD"));
		this.rule = fs.getValue(attrIndexMap.get("RULE"));
		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		this.setMatch(text.substring(fs.getStart(), fs.getEnd()+1));

		setref_type("no_ref");
		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		this.setMatch(text.substring(fs.getStart(), fs.getEnd()+1));
	}
	/**
	 * Gets the value of the "misgran" attribute, which represents
	 * the temporal granularity of the relative timexes.
	 * @return the value of the "misgran"
	 */
	public String getmis_gran() {
		return mis_gran;
	}

	/**
	 * Sets the value of the "misgran" attribute, which represents
	 * the temporal granularity of the relative timexes.
	 * @param mis_gran see above.
	 */
	public void setmis_gran(String mis_gran) {
		this.mis_gran = mis_gran;
	}

	/**
	 * Gets the value of the "season" field.
	 * @return see above.
	 */
	public String getseason() {
		return season;
	}

	/**
	 * Sets the value of the "season" field.
	 * @param season see above.
	 */
	public void setseason(String season) {
		this.season = season;
	}

	/**
	 * Gets the value of the "month" field.
	 * @return see above.
	 */
	public String getmonth() {
		return month;
	}

	/**
	 * Sets the value of the "month" field.
	 * @param month see above.
	 */
	public void setmonth(String month) {
		this.month = month;
	}

	/**
	 * Gets the value of the "day_of_week" field.
	 * @return see above.
	 */
	public String getday_of_week() {
		return day_of_week;
	}

	/**
	 * Sets the value of the "day_of_week" field.
	 * @param day_of_week see above.
	 */
	public void setday_of_week(String day_of_week) {
		this.day_of_week = day_of_week;
	}

	/**
	 * Gets the value of the "day_of_month" field.
	 * @return see above.
	 */
	public String getday_of_month() {
		return day_of_month;
	}

	/**
	 * Sets the value of the "day_of_month" field.
	 * @param day_of_month see above.
	 */
	public void setday_of_month(String day_of_month) {
		this.day_of_month = day_of_month;
	}

	/**
	 * Gets the value of the "hour" field,
	 * encoded with TIMEX2-style normalization.
	 * 
	 * @return see above.
	 */
	public String gethour() {
		return hour;
	}
	
	/**
	 * Gets the value of the "minute" field,
	 * encoded with TIMEX2-style normalization.
	 * 
	 * @return see above.
	 */

	public String getminute() {
		return minute;
	}


	/**
	 * Sets and normalizes the value of the "hour" field.
	 * @param hour see above.
	 */
	public void sethour(String hour) {
		// A null argument leaves the current value untouched, so this setter cannot clear the
		// field.
		if (hour!=null) this.hour = Timex2ItemExtractor.ParseHours(hour);
	}

	/**
	 * Sets and normalizes the value of the "minute" field.
	 * @param minute see above.
	 */
	public void setminute(String minute) {
		// As with sethour, null is ignored rather than stored.
		if(minute!=null) this.minute = Timex2ItemExtractor.ParseMinutes(minute);
	}

	/**
	 * Gets the value of the "second" field.
	 * @return see above.
	 */
	public String getsecond() {
		return second;
	}

	/**
	 * Sets the value of the "second" field.
	 * @param second see above.
	 */
	public void setsecond(String second) {
		this.second = second;
	}

	/**
	 * Gets the value of the "day_period" field.
	 * @return see above.
	 */
	public String getday_period() {
		return day_period;
	}

	/**
	 * Sets the value of the "day_period" field,
	 * mapping "MO" to "AM" and "AF", "EV", "NI" to "PM".
	 * @param day_period see above.
	 */
	public void setday_period(String day_period) {
		// Null is ignored. Matching is case-insensitive, and any value other than MO, AF, EV or NI
		// is kept unchanged.
		if(day_period!=null){
			if (day_period.equalsIgnoreCase("MO"))this.day_period = "AM";
			else if (day_period.equalsIgnoreCase("AF") || day_period.equalsIgnoreCase("EV")|| day_period.equalsIgnoreCase("NI"))this.day_period = "PM";
			else this.day_period = day_period;
		}
	}

	/**
	 * Gets the value of the "time_zone_offset" field.
	 * @return see above.
	 */
	public String gettime_zone_offset() {
		return time_zone_offset;
	}

	/**
	 * Sets the value of the "time_zone_offset" field.
	 * @param time_zone_offset see above.
	 */
	public void settime_zone_offset(String time_zone_offset) {
		this.time_zone_offset = time_zone_offset;
	}

	/**
	 * Gets the value of the "time_zone_code" field.
	 * @return see above.
	 */
	public String gettime_zone_code() {
		return time_zone_code;
	}

	/**
	 * Sets the value of the "time_zone_code" field.
	 * @param time_zone_code see above.
	 */
	public void settime_zone_code(String time_zone_code) {
		this.time_zone_code = time_zone_code;
	}
}
