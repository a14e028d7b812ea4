package it.jrc.langtech.timex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.langtech.timex.reasoning.Interval;
import it.jrc.langtech.timex.reasoning.Relation;
import it.jrc.langtech.timex.reasoning.TestReasoning;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * The Allen reasoning over time intervals: the TestReasoning job and the relation between two
 * intervals found from their bounds.
 */
public class TimexReasoningTest {

	private static Date day(String s) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(s);
	}

	@Test
	public void testReasoningJobFindsTheAddedRelationInconsistent() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			TestReasoning.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buffer.toString("UTF-8").trim().split("\\r?\\n");
		assertTrue(buffer.toString("UTF-8").contains("ADDING \"before\" relation between 1 and 3"));
		// event 2 during 1 March, 1 March before 1 May: event 2 cannot be after 1 May
		assertEquals("false", lines[lines.length - 1]);
	}

	@Test
	public void relationsFromBounds() throws Exception {
		Interval march = new Interval(1, 0, day("2010-03-01"), day("2010-03-31"), "March", "month");
		Interval mid = new Interval(2, 0, day("2010-03-10"), day("2010-03-20"), "mid March", "day");
		Interval may = new Interval(3, 0, day("2010-05-01"), day("2010-05-31"), "May", "month");
		Interval spring = new Interval(4, 0, day("2010-03-15"), day("2010-05-15"), "spring", "month");
		assertEquals("before", new Relation(march, may).relation);
		assertEquals("after", new Relation(may, march).relation);
		assertEquals("contains", new Relation(march, mid).relation);
		assertEquals("during", Interval.CheckRelation(mid, march));
		assertEquals("overlaps", new Relation(march, spring).relation);
		assertEquals("equals", new Relation(march, march).relation);
		// bounds within a second are the same instant: a longer interval starting then is started by
		Interval fromMarch = new Interval(5, 0, new Date(day("2010-03-01").getTime() + 500), day("2010-04-30"), "from March", "month");
		assertEquals("started by", new Relation(fromMarch, march).relation);
		assertEquals("started by", Interval.CheckRelation(fromMarch, march));
		// a one-day interval spans the whole day
		Interval oneDay = new Interval(day("2010-03-01"));
		assertEquals(day("2010-03-01"), oneDay.getLeft_bound());
		assertEquals(day("2010-03-02").getTime() - 1000, oneDay.getRight_bound().getTime());
	}
}
