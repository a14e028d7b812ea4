/*
 * Runs NEROne outside any servlet container and checks what it produces. NeroRunner and
 * NEROne.main each take the same three arguments: an RSS file, the resources folder and an output
 * folder. NeroRunner's result.xml is searched for tagged elements. Items of 200 KB or more are cut
 * by NEROneProcessor.SplitRss, and a whole-item process must give positions counted over the full
 * item. The last test checks that processing stores a .match file under the storeDir folder of the
 * working directory.
 */
package it.jrc.nerone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.junit.Test;

/**
 * NEROne's command-line start (NeroRunner, NEROne.main) on the sample resources, the match files it
 * stores, and the split of items of 200 KB or more.
 */
public class NEROneCommandLineTest {

	/**
	 * Relative to the working directory, so the tests expect to be run from the project root.
	 */
	private static final String RESOURCES = "src/main/webapp/WEB-INF/resources";

	@Test
	public void neroRunnerWritesTheTaggedResult() throws Exception {
		File out = Files.createTempDirectory("nerone-out").toFile();
		// The arguments are, in order, the input RSS, the resources folder and the output folder;
		// the result lands in result.xml inside that folder.
		NeroRunner.main(new String[] { "src/test/resources/nerone/items.rss", RESOURCES, out.getPath() });
		String result = new String(Files.readAllBytes(new File(out, "result.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(result, result.contains("name=\"Emmanuel Macron\">Emmanuel Macron</emm:entity>"));
		assertTrue(result, result.contains("name=\"Acme Widgets Ltd\" rules=\"mo_suffix\">Acme Widgets Ltd</emm:guess>"));
		assertTrue(result, result.contains("subtype=\"year\" pos=\"167\" count=\"1\" value=\"2023\">2023</emm:ifs>"));
		assertTrue(result, result.contains("<emm:georss name=\"Rome:Roma:Lazio:Italy\""));
		assertTrue(result, result.contains("<emm:fullgeo name=\"Italy\""));
		assertTrue(result, result.contains("<emm:georss name=\"Milan:Milano:Lombardy:Italy\""));
		// no guess for a name in the title, nor for a known entity
		String second = result.substring(result.indexOf("<guid>item-2</guid>"));
		// Found by slicing from the second item's guid onward, so this check and the next cannot
		// match anything in the first item.
		assertTrue(second, second.contains("pos=\"68\" name=\"Emmanuel Macron\">Emmanuel Macron</emm:entity>"));
		assertFalse(second, second.contains("<emm:guess"));
	}

	@Test
	public void bigItemsAreSplitAndTheirPositionsMerged() throws Exception {
		StringBuilder text = new StringBuilder("Angela Merkel arrived in Rome on Monday. ");
		// Padding pushes the second Merkel sentence past 210 KB, beyond the 200 KB split size, so
		// the item must be cut into two chunks.
		while (text.length() < 210 * 1024)
			text.append("The weather was mild and nothing else happened. ");
		// The offset where the second sentence starts, used below to work out its expected
		// positions.
		int second = text.length();
		text.append("Angela Merkel left Rome on Tuesday.");
		RSSItem item = new RSSItem();
		item.setGuid("big");
		item.setTitle("Big");
		item.setLanguage("en");
		item.setText(text.toString());
		RSS rss = new RSS();
		rss.addItem(item);

		// The splitting works on the RSS alone, before any processor runs.
		Vector<RSSItem> chunks = new NEROneProcessor.SplitRss(rss).getItemsSplit();
		assertEquals(2, chunks.size());
		assertEquals("big/0", chunks.get(0).getGuid());
		// Chunk guids have the form "big/<offset>"; substring(4) drops the 4 characters of "big/"
		// and leaves the chunk's start offset in the whole text.
		int from = Integer.parseInt(chunks.get(1).getGuid().substring(4));
		assertTrue(from >= 200 * 1024);
		// the second chunk keeps the offsets of the whole text
		assertEquals(text.length(), chunks.get(1).getText().length());
		assertEquals(text.substring(from), chunks.get(1).getText().substring(from));

		NEROne one = new NEROne();
		// The processors are named in one space-separated string; a class outside the built-in
		// names is given as "class:" plus its full name.
		one.initOutsideTheServlet("EntityMatcher EntityGuesser VariantIfs GeoMatcher class:it.jrc.nerone.timexmatcher.TimexMatcher", RESOURCES, null);
		one.process(rss);
		// positions count from the start of "Big. " + text; one element per entity, both mentions
		SimpleElement found = null;
		int merkels = 0;
		for (SimpleElement e : item.getElements("emm:entity")) {
			if ("Angela Merkel".equals(e.getValue())) {
				found = e;
				merkels++;
			}
		}
		assertEquals(1, merkels);
		assertEquals("2", found.getAttributeValue("count"));
		// The title "Big" plus ". " is 5 characters, so Merkel at text offset 0 is at 5 and her
		// second mention at 5 + second; both mentions end up in one pos list with count 2.
		assertEquals("5," + (5 + second), found.getAttributeValue("pos"));
		SimpleElement rome = item.getElements("emm:georss").get(0);
		assertEquals("Rome", rome.getValue());
		// "Angela Merkel arrived in " is 25 characters, so the first Rome is at 5 + 25 = 30, and
		// the second follows "Angela Merkel left " in the second sentence.
		assertEquals("30," + (5 + second + "Angela Merkel left ".length()), rome.getAttributeValue("pos"));
		// the dates (the web app's order ends with TimexMatcher) of both chunks, counted in "Big . " + text
		assertEquals(2, item.getElements("emm:timex").size());
		// This expected position uses a 6-character lead before the text, not the 5 used for the
		// entity and place above.
		assertEquals(String.valueOf(6 + second + "Angela Merkel left Rome on ".length()),
				item.getElements("emm:timex").get(1).getAttributeValue("pos"));
	}

	@Test
	public void neroneMainListsAnItemWithoutResultsAndPrintsTheTimes() throws Exception {
		File dir = Files.createTempDirectory("nerone-main").toFile();
		File rss = new File(dir, "empty.rss");
		Files.write(rss.toPath(), ("<rss version=\"2.0\" xmlns:emm=\"http://emm.jrc.it\" xmlns:iso=\"http://www.iso.org/3166\"><channel><guid>c</guid>"
				+ "<item><title>News</title><guid>e1</guid><iso:language>en</iso:language><emm:text>Nothing here.</emm:text></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// stdout is swapped for a buffer so the timing line main prints can be read; the finally
		// block puts the console back even if main throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			NEROne.main(new String[] { rss.getPath(), RESOURCES, dir.getPath() });
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("Processing     : "));
	}

	@Test
	public void theTitleOfABigItemIsSearchedOnce() throws Exception {
		StringBuilder text = new StringBuilder();
		// 420 KB of text gives three chunks at the 200 KB split, and the title belongs to each of
		// them.
		while (text.length() < 420 * 1024)
			text.append("The weather was mild and nothing else happened. ");
		RSSItem item = new RSSItem();
		item.setGuid("big-title");
		item.setTitle("Summit in Paris");
		item.setLanguage("en");
		item.setText(text.toString());
		RSS rss = new RSS();
		rss.addItem(item);
		assertEquals(3, new NEROneProcessor.SplitRss(rss).getItemsSplit().size());
		NEROne one = new NEROne();
		one.initOutsideTheServlet("GeoMatcher", RESOURCES, null);
		one.process(rss);
		SimpleElement paris = item.getElements("emm:georss").get(0);
		assertEquals("1", paris.getAttributeValue("count"));
		// "Summit in " is 10 characters, so Paris is at 10; a count of 1 shows the title was
		// matched once, not once per chunk.
		assertEquals("10", paris.getAttributeValue("pos"));
	}

	@Test
	public void matchesAreStoredUnderTheItemsGuid() throws Exception {
		// nanoTime makes the guid unique to this run, so a .match file left by an earlier run
		// cannot satisfy the check.
		String guid = "store-" + System.nanoTime();
		RSSItem item = new RSSItem();
		item.setGuid(guid);
		item.setText("Nothing here.");
		RSS rss = new RSS();
		rss.addItem(item);
		// An empty processor map still stores a match file, so the storing does not depend on any
		// module.
		new NEROneProcessor(new LinkedHashMap<String, Processor>()).process(rss);
		File match = new File("storeDir", guid + ".match");
		assertTrue(match.getPath(), match.isFile());
		// Removes the file so storeDir does not fill up over repeated runs.
		match.delete();
	}
}
