/*
 * Runs the command-line entry points of both RSS parsers on a sample feed and checks the files
 * they write. It then runs RawRSSParser on an inline feed and RSSParser through a parse, toXML and
 * parse round trip. makeFolder and removeFolder wrap every test. The "c:/temp" folder is created
 * before a test and the whole "c:" tree is deleted after it, but only when this run created it.
 */
package it.jrc.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RssJobsTest {

	private static final String FEED = "src/test/resources/rss/feed.xml";

	// both mains write into the fixed folder "c:/temp", which on Linux is relative to the working directory
	private final File drive = new File("c:");
	private boolean made;

	@Before
	public void makeFolder() {
		// Because of the short-circuit, mkdirs runs only when "c:" is absent, so a "c:" that
		// already existed keeps made false and is never deleted.
		made = !drive.exists() && new File(drive, "temp").mkdirs();
	}

	@After
	public void removeFolder() throws Exception {
		if (made) {
			// Reverse order puts children before their parents, so each file goes before its
			// folder; the walk includes the root, so "c:" is removed too.
			Files.walk(drive.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	private static String read(String f) throws Exception {
		return new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void rssParserMain() throws Exception {
		RSSParser.main(new String[] {FEED});
		String out = read("c:/temp/rss.xml");
		// The expected text has no whitespace between the category, geo and closing item tags, so
		// any added formatting would fail this check.
		assertTrue(out.contains("<category domain=\"example\">flood</category><emm:geo lat=\"45.3\" lon=\"8.2\">Paris</emm:geo></item>"));
		assertTrue(out.contains("<title>Bank merger</title>"));
	}

	@Test
	public void rawRssParserMain() throws Exception {
		RawRSSParser.main(new String[] {FEED});
		String out = read("c:/temp/rsstest.xml");
		// The two items of the sample feed are counted into this element.
		assertTrue(out.contains("<emm:itemsParsed>2</emm:itemsParsed>"));
		assertTrue(out.contains("<pubDate>2026-12-12T10:00+0000</pubDate>"));
		assertTrue(out.contains("<enclosure url=\"http://localhost/a1.jpg\" type=\"image/jpeg\" length=\"123\"/>"));
	}

	@Test
	public void rawRssParserKeepsAtomDatesQuotesAndText() throws Exception {
		// The inline feed mixes cases: a bare ampersand, an Atom-style updated element with
		// fractional seconds, an empty updated element, a link carried only in a single-quoted
		// href, and CDATA holding brackets.
		String feed = "<rss><channel><title>T</title>"
				+ "<item><title>Tom &Jerry</title><link>http://h/1</link><updated>2026-12-12T10:00:19.123456Z</updated></item>"
				+ "<item><title>B</title><link rel='alternate' href='http://h/2'/><updated></updated>"
				+ "<description><![CDATA[array[i]]]></description></item></channel></rss>";
		RSS rss = new RawRSSParser().parseRSS(new StringReader(feed));
		assertEquals(2, rss.getItems().size());
		RSSItem first = rss.getItems().get(0);
		assertEquals("Tom &Jerry", first.getTitle());
		// Seconds and fractions are dropped and "Z" is written as "+0000".
		assertEquals("2026-12-12T10:00+0000", first.getPubDate());
		RSSItem second = rss.getItems().get(1);
		assertEquals("http://h/2", second.getLink());
		assertEquals("array[i]", second.getDescription());
	}

	@Test
	public void documentSurvivesParseAndToXml() throws Exception {
		RSS rss = new RSSParser().parse(new InputStreamReader(new FileInputStream(FEED), "utf-8"));
		// a copy reads the date; a pubDate in another format stays, on the copy and on the source
		RSSItem copy = new RSSItem(rss.getItems().get(0));
		assertEquals("Sat, 12 Dec 2026 10:00:00 +0000", copy.getPubDate());
		assertEquals("Sat, 12 Dec 2026 10:00:00 +0000", rss.getItems().get(0).getPubDate());
		StringWriter w = new StringWriter();
		rss.toXML(w, false);
		// Reparsing the serialized text, then serializing it again, must give identical output, so
		// one round trip reaches a fixed point.
		RSS again = new RSSParser().parse(new StringReader(w.toString()));
		assertEquals(2, again.getItems().size());
		RSSItem first = again.getItems().get(0);
		assertEquals("flood", first.getCategories("example").get(0));
		assertEquals("weather", first.getCategories().get(0));
		StringWriter w2 = new StringWriter();
		again.toXML(w2, false);
		assertEquals(w.toString(), w2.toString());
	}
}
