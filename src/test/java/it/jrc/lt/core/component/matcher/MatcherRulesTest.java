/*
 * Checks BasicMatcher rules by loading small pattern files and rendering each mark as its text
 * followed by its attribute list. A pattern line is a surface form followed by fields split by
 * '|', each field a key and value split by '>'; text from '#' on is dropped. load writes the file
 * under a/b, so the expected name is 'b/p.txt'. It then applies PatternFile plus any extra
 * settings.
 */
package it.jrc.lt.core.component.matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.jrc.lt.core.component.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of BasicMatcher: pattern normalisation, shared attribute sets, STRICT patterns, skipped
 * lines, other separators and a missing pattern file.
 */
public class MatcherRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AbstractMatcher load(String patterns, String... settings) throws Exception {
		File dir = tmp.newFolder("a", "b");
		File f = new File(dir, "p.txt");
		Files.write(f.toPath(), patterns.getBytes(StandardCharsets.UTF_8));
		Properties p = new Properties();
		p.setProperty("PatternFile", f.getPath());
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		AbstractMatcher m = AbstractMatcher.createInstance("basicMatcher");
		assertTrue(m.applySettings(Configuration.initializeFrom(p)));
		return m;
	}

	private static String marks(AbstractMatcher m, String text) {
		StringBuilder b = new StringBuilder();
		for (BasicMatchItem i : m.mark(text))
			b.append(i.getText(text)).append(i.getAttributes()).append(';');
		return b.toString();
	}

	@Test
	public void symbolsNormaliseAndEqualAttributesShareOneSet() throws Exception {
		// 'New York' and 'Big-Apple' list the same pairs in different orders and share one set.
		// 'Paris' has the other set, so there are two distinct sets here.
		AbstractMatcher m = load("New York | T>loc | ID>2\nBig-Apple | ID>2 | T>loc\nParis | T>loc # city\n");
		assertEquals("b/p.txt", m.getName());
		assertEquals("New York[ID, 2, T, loc];", marks(m, "in New York"));
		// The trailing '.' of 'Big-Apple.' is not part of the mark.
		assertEquals("Big-Apple[ID, 2, T, loc];", marks(m, "in Big-Apple."));
		assertEquals("Paris[T, loc];", marks(m, "Paris"));
		// four predefined empty sets, then one per distinct attribute set
		assertEquals(6, m.getAttributes().size());
	}

	@Test
	public void strictPatternFiltersTheSurface() throws Exception {
		// The STRICT value is a regular expression on the matched surface. 'U.S.' passes and 'U-S'
		// gives no mark, and STRICT itself is not among the printed attributes.
		AbstractMatcher m = load("U.S. | T>loc | STRICT>^U\\.S\\.$\n");
		assertEquals("U.S.[T, loc];", marks(m, "the U.S. and"));
		assertEquals("", marks(m, "the U-S and"));
	}

	@Test
	public void malformedLinesAreSkipped() throws Exception {
		// Five lines are skipped without stopping the load: the comment, a line with no fields, a
		// field with no '>', a field with two, and a surface made only of symbols. 'Naples' still
		// marks.
		AbstractMatcher m = load("# comment\nRome\nMilan | T\nTurin | T>loc>x\n+++ | T>loc\nNaples | T>loc\n");
		assertEquals("Naples[T, loc];", marks(m, "Rome Milan Turin Naples"));
	}

	@Test
	public void aByteOrderMarkDoesNotHideTheFirstPattern() throws Exception {
		// A leading U+FEFF byte order mark does not become part of the first surface form.
		assertEquals("Paris[T, loc];", marks(load("\uFEFFParis | T>loc\n"), "Paris"));
	}

	@Test
	public void otherSeparators() throws Exception {
		// FieldSeparator and KeyValueSeparator replace '|' and '>'; spaces around the fields are
		// still dropped.
		AbstractMatcher m = load("Lyon ; T=loc ; ID=9\n", "FieldSeparator", ";", "KeyValueSeparator", "=");
		assertEquals("Lyon[ID, 9, T, loc];", marks(m, "to Lyon"));
	}

	@Test
	public void missingPatternFileThrows() throws Exception {
		File dir = tmp.newFolder("x", "y");
		Properties p = new Properties();
		p.setProperty("PatternFile", new File(dir, "none.txt").getPath());
		AbstractMatcher m = AbstractMatcher.createInstance("basicMatcher");
		try {
			// A missing file makes applySettings throw MatcherException wrapping the IOException
			// rather than return false. With no PatternFile at all, it returns false.
			m.applySettings(Configuration.initializeFrom(p));
			assertFalse("no exception", true);
		} catch (MatcherException e) {
			assertTrue(e.getCause() instanceof java.io.IOException);
		}
		assertFalse(AbstractMatcher.createInstance("basicMatcher").applySettings(Configuration.initializeFrom(new Properties())));
	}
}
