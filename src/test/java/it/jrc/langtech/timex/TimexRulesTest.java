package it.jrc.langtech.timex;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The rules the time values rest on: the elapsed units between two dates, the value and bounds of
 * a period between two dates, and taking the signal word out of a timex's span.
 */
public class TimexRulesTest {

	static GregorianCalendar cal(String s) throws Exception {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(s));
		return c;
	}

	@Test
	public void elapsedCountsWholeUnits() throws Exception {
		assertEquals(3, DateUtil.elapsed(cal("2015-03-16 00:00"), cal("2015-03-19 00:00"), Calendar.DATE));
		// days count calendar days, whatever the time of day (an absolute date carries the clock time)
		assertEquals(3, DateUtil.elapsed(cal("2015-03-16 12:00"), cal("2015-03-19 11:59"), Calendar.DATE));
		// in either order
		assertEquals(3, DateUtil.elapsed(cal("2015-03-19 00:00"), cal("2015-03-16 00:00"), Calendar.DATE));
		assertEquals(0, DateUtil.elapsed(cal("2015-01-01 00:00"), cal("2015-12-31 00:00"), Calendar.YEAR));
		assertEquals(1, DateUtil.elapsed(cal("2015-01-31 00:00"), cal("2015-02-28 00:00"), Calendar.MONTH));
		// counted from the first date, a month end stays a month end
		assertEquals(3, DateUtil.elapsed(cal("2015-01-31 00:00"), cal("2015-04-30 00:00"), Calendar.MONTH));
		assertEquals(2, DateUtil.elapsed(cal("2015-03-01 00:00"), cal("2015-03-15 00:00"), Calendar.WEEK_OF_YEAR));
		assertEquals(0, DateUtil.elapsed(cal("2015-03-01 00:00"), cal("2015-03-01 00:00"), Calendar.DATE));
	}

	@Test
	public void periodBetweenTwoDates() throws Exception {
		Date from = new Date(cal("2015-03-16 00:00").getTime());
		Date to = new Date(cal("2015-03-19 00:00").getTime());
		PeriodItem days = new PeriodItem(from, to, "", null);
		assertEquals("P3D", days.getTimex2Value());
		assertEquals("P3D", days.getTimex3Value());
		assertEquals("P3D", days.getemmValue());
		assertEquals("DURING", days.getanchor_dir());
		days.setFrontexSlots();
		assertEquals("16", days.getFrontexSlots().getStart_Day());
		assertEquals("19", days.getFrontexSlots().getEnd_Day());

		Date jan = new Date(cal("2015-01-10 00:00").getTime());
		jan.setgran("month");
		Date nextJan = new Date(cal("2016-01-10 00:00").getTime());
		PeriodItem months = new PeriodItem(jan, nextJan, "", null);
		assertEquals("P12M", months.getTimex2Value());
		// twelve months are one year in the TIMEX3 and emmValue forms
		assertEquals("P1Y", months.getTimex3Value());
		assertEquals("P1Y", months.getemmValue());
	}

	@Test
	public void aWeekAtTheTurnOfTheYearTakesTheYearOfTheWeek() throws Exception {
		Date week = new Date(cal("2024-12-31 12:00").getTime());
		week.setgran("week");
		week.setTimex2Value();
		week.setTimex3Value();
		assertEquals("2025-W1", week.getTimex2Value());
		assertEquals("2025-W01", week.getTimex3Value());
	}

	static GenericTimexItem item(String match, int posFrom, String signal) {
		GenericTimexItem g = new GenericTimexItem();
		g.setMatch(match);
		g.setPosFrom(posFrom);
		g.setPosTo(posFrom + match.length() - 1);
		g.setsignal(signal);
		return g;
	}

	@Test
	public void signalLeavesTheSpan() {
		GenericTimexItem before = item("since  1980", 10, "since");
		before.expelSignal();
		assertEquals("1980", before.getMatch());
		assertEquals(17, before.getPosFrom());
		assertEquals(20, before.getPosTo());

		GenericTimexItem after = item("two years ago", 0, "ago");
		after.expelSignal();
		assertEquals("two years", after.getMatch());
		assertEquals(0, after.getPosFrom());
		assertEquals(8, after.getPosTo());

		GenericTimexItem none = item("March 2015", 5, "until");
		none.expelSignal();
		assertEquals("March 2015", none.getMatch());
		assertEquals(5, none.getPosFrom());
		GenericTimexItem empty = item("March 2015", 5, null);
		empty.expelSignal();
		assertEquals("March 2015", empty.getMatch());
	}
}
