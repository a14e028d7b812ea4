package it.jrc.langtech.timex;

import java.util.GregorianCalendar;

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
		if (after.before(before)) {
			GregorianCalendar swap = before;
			before = after;
			after = swap;
		}
		int elapsed = 0;
		while (true) {
			// each step counts from the first date, so a month end is not shortened on the way
			GregorianCalendar next = (GregorianCalendar) before.clone();
			next.add(calendarField, elapsed + 1);
			if (next.after(after))
				return elapsed;
			elapsed++;
		}
	}
}
