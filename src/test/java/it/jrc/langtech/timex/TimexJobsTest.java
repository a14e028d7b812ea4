/*
 * Runs each date and time extraction entry point on the English resources and checks the tags,
 * values and relations it produces. The two sample texts and the feed built from them are shared
 * by the tests, and their document dates, 20 and 21 March 2015, anchor the relative expressions,
 * so next Monday resolves to 2015-03-23 in both. The default time zone is switched to UTC before
 * the first test and restored after the last one. Jobs that print their results are run through
 * out(), which captures System.out. The last two tests feed normalized timexes into the interval
 * network and check the relations it builds.
 */
package it.jrc.langtech.timex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.jrc.langtech.BasicDocument;
import it.jrc.langtech.nexus.entity.EventItem;
import it.jrc.langtech.nexus.entity.ProcessedDocument;
import it.jrc.langtech.nexus.entity.ProcessedDocumentWithSentencePositions;
import it.jrc.langtech.nexus.entity.TimexEventItem;
import it.jrc.langtech.timex.io.TimeMLAnnotation;
import it.jrc.langtech.timex.reasoning.Interval;
import it.jrc.langtech.timex.reasoning.IntervalNetworkPopulation;
import it.jrc.langtech.timex.reasoning.Relation;
import it.jrc.langtech.timex.web.TimexThread;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per job of the date/time extraction, each on the English resources shipped in the web
 * app (WEB-INF/resources/timex_resources/en).
 */
public class TimexJobsTest {

	/**
	 * Resource root. The jobs that serve several languages take this folder, and the
	 * single-language jobs take its en folder.
	 */
	static final String RES = "src/main/webapp/WEB-INF/resources/timex_resources";
	static final String EN = RES + "/en";

	/**
	 * Wherever it is used, this text has the document date 2015-03-20. So Yesterday is 2015-03-19,
	 * and since 20 March 2015 is a Friday, next Monday is 2015-03-23.
	 */
	static final String TEXT1 = "The minister met the delegation on 12 March 2015. Yesterday the talks resumed; they lasted three days, "
			+ "from 16 March 2015 to 19 March 2015. A spokesman said a decision is expected in April 2015 or next Monday.";
	/**
	 * Used with document date 2015-03-21, so three days ago is 2015-03-18, today is 2015-03-21 and
	 * next Monday is 2015-03-23.
	 */
	static final String TEXT2 = "The strike began three days ago and ended today. The unions will meet next Monday.";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so inputs and outputs are
	 * never shared between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The JVM default zone from before this class ran, put back by restoreZone so that later test
	 * classes see it unchanged.
	 */
	private static TimeZone zone;

	/** the values are computed in the default time zone (the code moves dates to GMT by its offset) */
	@BeforeClass
	public static void utc() {
		// Saved before the change, since setDefault alters the zone for the whole JVM.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@AfterClass
	public static void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Wraps the given item elements in an RSS 2.0 channel that declares the emm and iso namespaces
	 * item() uses; the channel guid is job-1, the same id the servlet test posts.
	 */
	static String rss(String... items) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:emm=\"http://emm.jrc.it\" xmlns:iso=\"http://www.iso.org/3166\"><channel><title>t</title><guid>job-1</guid>\n");
		for (String item : items)
			sb.append(item);
		return sb.append("</channel></rss>\n").toString();
	}

	/**
	 * Values are concatenated without XML escaping, so title and text must not hold characters
	 * such as < or &. The language goes into iso:language and the text into emm:text.
	 */
	static String item(String guid, String lang, String pubDate, String title, String text) {
		return "<item><title>" + title + "</title><link>http://localhost/" + guid + "</link><guid>" + guid + "</guid><pubDate>" + pubDate
				+ "</pubDate><iso:language>" + lang + "</iso:language><emm:text>" + text + "</emm:text></item>\n";
	}

	/**
	 * n1 and n2 carry TEXT1 and TEXT2 with the pubDates their expected values rest on.
	 */
	static final String RSS = rss(item("n1", "en", "2015-03-20T12:00+0000", "Talks resume", TEXT1),
			item("n2", "en", "2015-03-21T12:00+0000", "Strike ends", TEXT2),
			// no resources for French: the item is passed on untagged
			item("n3", "fr", "2015-03-21T12:00+0000", "Grève", "La grève a commencé le 12 mars 2015."));

	/**
	 * Returns everything job printed, decoded as UTF-8. The finally block puts the old stream back
	 * even when the job throws, so the output of later tests is not lost into the buffer.
	 */
	static String out(Runnable job) throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(saved);
		}
		return buffer.toString("UTF-8");
	}

	/**
	 * One feed file in the input folder comes out tagged under the same name in the output folder.
	 */
	@Test
	public void timexThreadMainTagsTheRssFiles() throws Throwable {
		File in = tmp.newFolder("rss"), outDir = tmp.newFolder("out");
		Files.write(new File(in, "news.xml").toPath(), RSS.getBytes(StandardCharsets.UTF_8));
		TimexThread.main(new String[] { RES, in.getPath(), outDir.getPath() });
		String xml = new String(Files.readAllBytes(new File(outDir, "news.xml").toPath()), StandardCharsets.UTF_8);
		// Passing xml as the message prints the whole output when the check fails.
		assertTrue(xml, xml.contains("<emm:timex type=\"date\" pos=\"50\" value=\"2015-03-12\">12 March 2015</emm:timex>"));
		// Resolved against n1's pubDate 2015-03-20, one day back.
		assertTrue(xml.contains("value=\"2015-03-19\">Yesterday</emm:timex>"));
		// A from-to range becomes a period that carries both bounds; the next check expects its
		// value P3D, three days from the 16th to the 19th.
		assertTrue(xml.contains("<emm:timex type=\"period\" bound1=\"2015-03-16\" bound2=\"2015-03-19\""));
		assertTrue(xml.contains("value=\"P3D\">from 16 March 2015 to 19 March 2015</emm:timex>"));
		assertTrue(xml.contains("value=\"2015-03-23\">next Monday</emm:timex>"));
		// Counted back from n2's pubDate 2015-03-21.
		assertTrue(xml.contains("value=\"2015-03-18\">three days ago</emm:timex>"));
		// "today" is the document date, not the date of "three days ago" before it
		assertTrue(xml.contains("value=\"2015-03-21\">today</emm:timex>"));
		// the French item has no timex
		String french = xml.substring(xml.indexOf("<guid>n3</guid>"));
		// Only the text from n3's guid onward is searched, so the tags of the English items before
		// it do not count. If the guid were absent, indexOf would give -1 and substring would
		// throw.
		assertFalse(french.contains("emm:timex"));
	}

	/**
	 * TimeMLAnnotation takes its whole setup from the properties file named by its only argument,
	 * and writes one TimeML file per input file, with the same name, into OutputDirectory.
	 */
	@Test
	public void timeMLAnnotationWritesTimexAndEventTags() throws Exception {
		File in = tmp.newFolder("in"), outDir = tmp.newFolder("tml");
		File f1 = new File(in, "news1.txt"), f2 = new File(in, "news2.txt");
		Files.write(f1.toPath(), TEXT1.getBytes(StandardCharsets.UTF_8));
		Files.write(f2.toPath(), TEXT2.getBytes(StandardCharsets.UTF_8));
		// Parsed in UTC, the default set by utc(), so the noon times stay on the intended day.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The file modification time acts as the document date. The CREATION_TIME check below
		// expects 2015-03-20 for news1, and the values of news2 need 2015-03-21.
		f1.setLastModified(df.parse("2015-03-20 12:00").getTime());
		f2.setLastModified(df.parse("2015-03-21 12:00").getTime());
		Properties p = new Properties();
		p.setProperty("OutputDirectory", outDir.getPath());
		p.setProperty("LanguageCode", "en");
		p.setProperty("MappingFilesDirectory", EN);
		p.setProperty("EventGrammarConfigurationFile", EN + "/events/events.cfg");
		p.setProperty("TimexGrammarConfigurationFile", EN + "/timex.cfg");
		p.setProperty("BasicTokenizer", EN + "/data/basic_tokenizer.tok");
		p.setProperty("SentenceSplitter", EN + "/data/sentence_splitter.ssb");
		p.setProperty("InputDirectory", in.getPath());
		p.setProperty("InputFileFormat", "plain");
		File conf = tmp.newFile("tml.properties");
		try (java.io.Writer w = Files.newBufferedWriter(conf.toPath())) {
			// store escapes backslashes and colons, so paths on any platform load back unchanged.
			p.store(w, null);
		}
		TimeMLAnnotation.main(new String[] { conf.getPath() });
		String t1 = new String(Files.readAllBytes(new File(outDir, "news1.txt").toPath()), StandardCharsets.UTF_8);
		String t2 = new String(Files.readAllBytes(new File(outDir, "news2.txt").toPath()), StandardCharsets.UTF_8);
		// The creation time is written as a TIMEX3 of its own, taken from the file date.
		assertTrue(t1, t1.contains("functionInDocument=\"CREATION_TIME\">2015-03-20</TIMEX3>"));
		assertTrue(t1.contains("<EVENT eid=\"e0\" class=\"OCCURRENCE\">met</EVENT>"));
		assertTrue(t1.contains("<TIMEX3 tid=\"t1\" type=\"DATE\" value=\"2015-03-12\">12 March 2015</TIMEX3>"));
		assertTrue(t1.contains("type=\"DURATION\" value=\"P3D\">three days</TIMEX3>"));
		// the dates of a bounded period are kept through their compound_timex
		assertTrue(t1, t1.contains("from <TIMEX3 tid=\"t6\" type=\"DATE\" value=\"2015-03-16\">16 March 2015</TIMEX3> to "
				+ "<TIMEX3 tid=\"t9\" type=\"DATE\" value=\"2015-03-19\">19 March 2015</TIMEX3>"));
		assertTrue(t1.contains("<EVENT eid=\"e3\" class=\"REPORTING\">said</EVENT>"));
		// Ids are numbered per file: news2 starts again at t1.
		assertTrue(t2, t2.contains("<TIMEX3 tid=\"t1\" type=\"DATE\" value=\"2015-03-18\">three days ago</TIMEX3>"));
		// The event and the timex after it are matched as one adjacent string, so the single space
		// between the tags matters.
		assertTrue(t2.contains("class=\"OCCURRENCE\">will meet</EVENT> <TIMEX3 tid=\"t3\" type=\"DATE\" value=\"2015-03-23\">next Monday</TIMEX3>"));
	}

	/**
	 * Each input file holds a first line with a date, a tab and a title, followed by the text. The
	 * printed refined creation date shows that this first-line date is used.
	 */
	@Test
	public void frontexNormalizationPrintsValuesAndSlots() throws Exception {
		File in = tmp.newFolder("docs");
		Files.write(new File(in, "doc1.txt").toPath(), ("2015-03-20\tTalks resume\n" + TEXT1 + "\n").getBytes(StandardCharsets.UTF_8));
		// The date 2015-03-10 lies before the summit. The range 12 to 15 March spans three days,
		// hence P3D.
		Files.write(new File(in, "doc2.txt").toPath(), "2015-03-10\tSummit\nThe summit runs 12 to 15 March 2015 in Rome.\n".getBytes(StandardCharsets.UTF_8));
		File conf = tmp.newFile("frontex.properties");
		Files.write(conf.toPath(), ("LanguageCode=en\nMappingFilesDirectory=" + EN + "\nGrammarConfigurationFile=" + EN + "/timex.cfg\nBasicTokenizer="
				+ EN + "/data/basic_tokenizer.tok\nInputDirectory=" + in.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
		// main runs inside out() so that its printed report can be searched.
		String printed = out(() -> TestTimexFrontexNormalization.main(new String[] { conf.getPath() }));
		assertTrue(printed, printed.contains("TIMEX MATCH: 'from 16 March 2015 to 19 March 2015' | TIMEX2 NORMALIZATION:  VALUE: P3D"));
		// Slots are printed as unpadded numbers, month 3 rather than 03.
		assertTrue(printed.contains("Start-Year: 2015\nStart-Month: 3\nStart-Day: 16\nEnd-Year: 2015\nEnd-Month: 3\nEnd-Day: 19"));
		assertTrue(printed.contains("TIMEX MATCH: 'April 2015' | TIMEX2 NORMALIZATION:  VALUE: 2015-04"));
		assertTrue(printed.contains("DOCUMENT REFINED CREATION DATE: 2015-03-20"));
		// a range whose left bound is a bare day
		assertTrue(printed.contains("TIMEX MATCH: '12 to 15 March 2015' | TIMEX2 NORMALIZATION:  VALUE: P3D\nFRONTEX NORMALIZATION:\nStart-Year: 2015\nStart-Month: 3\nStart-Day: 12\n"));
	}

	/**
	 * Keys each item by its matched text. A TimexEventItem is unwrapped to its timex, and any
	 * other item must already be a GenericTimexItem or the cast fails. A repeated match, such as
	 * today in both title and text, keeps only the last item.
	 */
	static HashMap<String, Object> timexByMatch(ArrayList<? extends Object> items) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (Object o : items) {
			GenericTimexItem g = o instanceof TimexEventItem ? ((TimexEventItem) o).getTimexItem() : (GenericTimexItem) o;
			m.put(g.getMatch(), g);
		}
		return m;
	}

	@Test
	public void timeItemExtractorExtractsFromTitleAndContent() throws Exception {
		// the extractor reads the modules of its grammar from <ModuleConfigDirectory>_timex (en/modules_timex)
		Properties p = new Properties();
		p.setProperty("CascadedGrammarFileTimex", EN + "/data/timex.grm");
		p.setProperty("ModuleConfigDirectory", EN + "/modules");
		p.setProperty("basic_tokenizer", EN + "/data/basic_tokenizer.tok");
		TimeItemExtractor extractor = new TimeItemExtractor(EN + "/en.txt", "en", p);
		// Document date 2015-03-21 noon, the same as item n2, with title Strike ends today.
		BasicDocument doc = new BasicDocument("d1", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2015-03-21 12:00"), "Strike ends today", TEXT2);

		// The title's today plus the content's timexes; in the second run below, next Monday is
		// the last of the four.
		ArrayList<EventItem> items = extractor.extractItems(new ProcessedDocument(doc));
		assertEquals(4, items.size());
		// title items come first
		assertEquals("today", items.get(0).getText());
		assertEquals(-1, ((TimexEventItem) items.get(0)).getTimexItem().getPositionFlag());
		HashMap<String, Object> byMatch = timexByMatch(items);
		assertEquals("2015-03-18", ((GenericTimexItem) byMatch.get("three days ago")).getTimex2Value());
		assertEquals("2015-03-23", ((GenericTimexItem) byMatch.get("next Monday")).getTimex2Value());
		// The title's today has position flag -1, and next Monday in the content has 1.
		assertEquals(1, ((GenericTimexItem) byMatch.get("next Monday")).getPositionFlag());

		// the same with the sentences of the content known
		int second = TEXT2.indexOf("The unions");
		items = extractor.extractItems(new ProcessedDocumentWithSentencePositions(doc, new int[] { 0, second }));
		assertEquals(4, items.size());
		// posFrom is still an offset into the whole content, not into its sentence, when sentence
		// starts are given.
		assertEquals(TEXT2.indexOf("next Monday"), items.get(3).getPosFrom());
		assertEquals("2015-03-23", ((TimexEventItem) items.get(3)).getTimexItem().getTimex2Value());
	}

	@Test
	public void intervalNetworkFromExtractedTimexes() throws Exception {
		// Builds one normalizer per language from the resource root and takes the English one.
		Timex2Normalization norm = TimexThread.makeTimexNormalizators(new File(RES)).get("en");
		assertNotNull(norm);
		// Item 0 is n1, with TEXT1 and date 2015-03-20.
		RSSItem article = new RSSParser().parse(new StringReader(RSS)).getItems().get(0);
		ArrayList<GenericTimexItem> found = norm.normalizeTimexes(article.getDate(), article.getTitle(), article.getText(), article);
		HashMap<String, TreeMap<Integer, ArrayList<GenericTimexItem>>> cluster = new HashMap<>();
		TreeMap<Integer, ArrayList<GenericTimexItem>> sentences = new TreeMap<>();
		ArrayList<GenericTimexItem> dated = new ArrayList<GenericTimexItem>();
		// Only dates and periods enter the network.
		for (GenericTimexItem g : found)
			if (g.gettype().equals("date") || g.gettype().equals("period"))
				dated.add(g);
		// All the timexes are placed in one sentence, 0, of one document, n1.
		sentences.put(0, dated);
		cluster.put("n1", sentences);
		ArrayList<Relation> relations = new IntervalNetworkPopulation().populateNetworkforTacCluster(cluster);
		// one event/metrical relation per timex, then one per ordered pair of metrical intervals
		int n = dated.size();
		// For example, 4 timexes give 4 event relations plus 4 × 3 = 12 pair relations, 16 in all.
		assertEquals(n + n * (n - 1), relations.size());
		// the event of "12 March 2015" lies during that day, so it is before 19 March and not after it
		Relation march12 = relations.get(0);
		assertEquals("during", march12.relation);
		// An interval built from a single date spans that whole day.
		Interval march19 = new Interval(new SimpleDateFormat("yyyy-MM-dd").parse("2015-03-19"));
		assertTrue(Interval.CheckRelation(march12, march19, "before"));
		assertFalse(Interval.CheckRelation(march12, march19, "after"));
	}

	@Test
	public void periodEndingTodayIsFinishedByToday() throws Exception {
		Timex2Normalization norm = TimexThread.makeTimexNormalizators(new File(RES)).get("en");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Document date 20 March 2015, so today is that day and the period runs from 16 to 20
		// March.
		ArrayList<GenericTimexItem> found = norm.normalizeTimexes(df.parse("2015-03-20 12:00"), "News",
				"The talks have run from 16 March 2015 and end today.", new RSSItem());
		HashMap<String, TreeMap<Integer, ArrayList<GenericTimexItem>>> cluster = new HashMap<>();
		TreeMap<Integer, ArrayList<GenericTimexItem>> sentences = new TreeMap<>();
		// All the found timexes go in unfiltered, unlike in the previous test.
		sentences.put(0, found);
		cluster.put("n1", sentences);
		ArrayList<Relation> relations = new IntervalNetworkPopulation().populateNetworkforTacCluster(cluster);
		// the period from 16 March to today ends with the day of today
		assertEquals("from 16 March 2015", relations.get(0).interval1.getTimex());
		// Finished by means the period and the day of today share their end.
		assertEquals("finished by", relations.get(2).relation);
		// so its event can lie during today, but not after it
		Interval today = new Interval(df.parse("2015-03-20 00:00"));
		assertTrue(Interval.CheckRelation(relations.get(0), today, "during"));
		assertFalse(Interval.CheckRelation(relations.get(0), today, "after"));
	}
}
