/*
 * Applies a basicMatcher, set up from the shipped English pattern file, to one sentence and checks
 * the marks, attribute values and positions it returns.
 */
package it.jrc.lt.core.component.matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.lt.core.component.Configuration;

import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

/**
 * The matcher job: BasicMatcher marks a text against the shipped pattern file.
 */
public class MatcherJobTest {

	@Test
	public void marksTextAgainstPatternFile() {
		AbstractMatcher m = AbstractMatcher.createInstance("basicMatcher");
		Properties p = new Properties();
		p.setProperty("PatternFile", "data/matcher/EN/patterns.txt");
		assertTrue(m.applySettings(Configuration.initializeFrom(p)));
		// getName is the pattern path's last two parts, the parent folder and the file name.
		assertEquals("EN/patterns.txt", m.getName());

		String text = "The European Commission met in New-York.";
		ArrayList<BasicMatchItem> items = m.mark(text);
		assertEquals(3, items.size());
		StringBuilder found = new StringBuilder();
		for (BasicMatchItem i : items)
			found.append(i.getText(text)).append('=').append(i.getAttributeValue("ID")).append(';');
		// 'Commission' is marked on its own as well as inside 'European Commission', and the
		// hyphenated 'New-York' is one mark.
		assertEquals("Commission=4;European Commission=1;New-York=2;", found.toString());
		assertEquals("organisation", items.get(1).getAttributeValue("TYPE"));
		assertEquals(4, items.get(1).getStart());
		// The end is inclusive: the 19 characters of 'European Commission' start at 4 and end at
		// 22.
		assertEquals(22, items.get(1).getEnd());
	}
}
