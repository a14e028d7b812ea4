package it.jrc.langtech.timex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Resolves a relative expression (rti) against the calendar of an anchor timex (uti) into an
 * absolute calendar date.
 */
public class DateExtended extends Date {
	/**
	 * Mappings index 0 maps day-of-week codes to Calendar.DAY_OF_WEEK numbers, index 1 month codes
	 * to Calendar.MONTH numbers and index 2 day periods to Calendar.AM_PM; a missing key unboxes
	 * null and throws.
	 */
	public DateExtended (GenericTimexItem uti, Relative_time rti, ArrayList<HashMap<String, Integer>> mappings, Locale myLocale) {
		gran = rti.getgran();
		mis_gran = rti.getmis_gran();
		mod = rti.getmod();
		posFrom=rti.getPosFrom();
		posTo=rti.getPosTo();
		match=rti.getMatch();
		anchor_timex = uti;
		ref_type = rti.getref_type();
		season = rti.getseason();
		
		Calendar reference_calendar = uti.getcalendar();
		// The instance starts at the current time, so fields no branch sets keep today's values.
		calendar = (GregorianCalendar) Calendar.getInstance();

		if (rti.getmis_gran().equalsIgnoreCase("year") && (rti.getgran().equalsIgnoreCase("season"))) {
			// Each season is pinned to the 7th of its middle month; an unknown season code leaves
			// the calendar at the current date.
			if (rti.getseason().equalsIgnoreCase("SU"))	calendar.set(reference_calendar.get(Calendar.YEAR), Calendar.AUGUST, 7);
			else if (rti.getseason().equalsIgnoreCase("FA")) calendar.set(reference_calendar.get(Calendar.YEAR), Calendar.NOVEMBER, 7);
			else if (rti.getseason().equalsIgnoreCase("WI")) calendar.set(reference_calendar.get(Calendar.YEAR), Calendar.FEBRUARY, 7);
			else if (rti.getseason().equalsIgnoreCase("SP")) calendar.set(reference_calendar.get(Calendar.YEAR), Calendar.MAY, 7);			
		}
		else if (rti.getmis_gran().equalsIgnoreCase("year") && rti.getgran().equalsIgnoreCase("month")) {
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, mappings.get(1).get(rti.getmonth()));
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.DAY_OF_MONTH, Math.min(reference_calendar.get(Calendar.DAY_OF_MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		}
		
		else if (rti.getmis_gran().equalsIgnoreCase("year") && rti.getgran().equalsIgnoreCase("day")) {
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, mappings.get(1).get(rti.getmonth()));			
			// Throws NumberFormatException if day_of_month is null or not numeric; the same holds
			// in the month branch below.
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rti.getday_of_month()));			
		}
		
		else if (rti.getmis_gran().equalsIgnoreCase("month")) { // e.g. "last month"
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, reference_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rti.getday_of_month()));
		}
		
		else if (rti.getmis_gran().equalsIgnoreCase("week")) {
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, reference_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, reference_calendar.get(Calendar.DAY_OF_MONTH));

			// With a Sunday-first week, Sunday is 1 and Saturday is 7.
			int ref_dow = calendar.get(Calendar.DAY_OF_WEEK); // relative to first day of week (SU = 1)
			int dow; // relative to first day of week
            if (rti.getday_of_week().equalsIgnoreCase("WE")) dow = 7; // hardcoded to the saturday of the current week
			else dow = mappings.get(0).get(rti.getday_of_week());
			// Moves within the reference week: a Wednesday reference (4) asking for Monday (2)
			// goes back 2 days.
			calendar.add(Calendar.DAY_OF_MONTH, dow - ref_dow);
		} 
		
		else if (rti.getmis_gran().equalsIgnoreCase("day")) { // e.g. "yesterday"
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, reference_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, reference_calendar.get(Calendar.DAY_OF_MONTH)); 
		} 			
						
		if (rti.getday_period() == null) {			
			if (rti.gethour() != null) calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(rti.gethour()));
			if (rti.getminute() != null) calendar.set(Calendar.MINUTE, Integer.parseInt(rti.getminute()));
			if (rti.getsecond() != null) calendar.set(Calendar.SECOND, Integer.parseInt(rti.getsecond()));
	}		
		else {
			// In the 12-hour branch, HOUR takes 0-11, so an hour of "12" is taken as 0 of the
			// half-day.
			calendar.set(Calendar.AM_PM,mappings.get(2).get(rti.getday_period()));
			if (rti.gethour() != null) calendar.set(Calendar.HOUR, Integer.parseInt(rti.gethour()) % 12);
			if (rti.getminute() != null) calendar.set(Calendar.MINUTE, Integer.parseInt(rti.getminute()));
			if (rti.getsecond() != null) calendar.set(Calendar.SECOND, Integer.parseInt(rti.getsecond()));
		}
		// This copy keeps the local time before the GMT shift below.
		calendar_nn = (GregorianCalendar) calendar.clone();
		// If the calendar has a non-zero zone or daylight saving offset, the time is shifted by that offset
		// and the calendar is set to GMT
		if (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET) != 0) {
			// Adds the zone and daylight saving offsets to the instant and then relabels the calendar as GMT, so the
			// GMT fields show the local wall-clock time.
			calendar.setTimeInMillis(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

		}
		
		type="date";
		subtype = "relative_time";
		time_of_day = rti.gettime_of_day();
		
		setTimex2Value();
	}
}
