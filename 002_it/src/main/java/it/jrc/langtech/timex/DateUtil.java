package it.jrc.langtech.timex;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Calendar arithmetic for the period values.
 */
public class DateUtil {

	/**
	 * Counts the whole units of the given calendar field (Calendar.YEAR, MONTH, WEEK_OF_YEAR,
	 * DATE, HOUR, ...) that lie between two dates, in whichever order they are given. For example
	 * 12 March and 15 March give 3 days; 1 January and 31 December of one year give 0 years.
	 */
	public static int elapsed(GregorianCalendar before, GregorianCalendar after, int calendarField) {
		// Days and longer units count calendar days: the time of day is left out, as an absolute
		// date carries the clock time of the run (Date), which would make the count vary with it.
		if (calendarField != Calendar.HOUR && calendarField != Calendar.HOUR_OF_DAY
				&& calendarField != Calendar.MINUTE && calendarField != Calendar.SECOND) {
			before = day(before);
			after = day(after);
		}
		// Swapping makes the count the same whichever date comes first.
		if (after.before(before)) {
			GregorianCalendar swap = before;
			before = after;
			after = swap;
		}
		int elapsed = 0;
		while (true) {
			// each step counts from the first date, so a month end is not shortened on the way
			GregorianCalendar next = (GregorianCalendar) before.clone();
			// The unit count is added to the first date each time. From 31 January, one month
			// gives 28 or 29 February and two months give 31 March, so counting up to 31 March
			// gives 2.
			next.add(calendarField, elapsed + 1);
			if (next.after(after))
				return elapsed;
			elapsed++;
		}
	}

	/** the calendar day of c, at midnight UTC */
	private static GregorianCalendar day(GregorianCalendar c) {
		// UTC has no daylight saving, so day counts are never off by an hour at a clock change.
		GregorianCalendar d = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		d.clear();
		d.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return d;
	}
}
