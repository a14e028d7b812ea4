/*
 * Deploys a copy of the web app in Jetty and drives the /NEROne servlet over HTTP with XML, JSON,
 * queued-id and GET requests. WebAppTestServer.call returns the status code, a newline and then
 * the body, so each answer is checked by its "200\n" or "400\n" prefix. The @BeforeClass step
 * copies the app and points queues.xml and web.xml at this run's port and receive folder before it
 * starts the server. Queued jobs are delivered as files in the received folder, and waitFor polls
 * for them. The tests share one server started once for the class.
 */
package it.jrc.nerone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static it.jrc.WebAppTestServer.call;
import static it.jrc.WebAppTestServer.read;
import static it.jrc.WebAppTestServer.replace;
import static it.jrc.WebAppTestServer.waitFor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.jrc.WebAppTestServer;

/**
 * The NEROne web app as a user runs it: src/main/webapp (copied to a temporary folder, with the
 * port of this run in place of 8080) in Jetty under /NEROne, with the sample resources.
 */
public class NEROneWebAppTest {

	/**
	 * Set once in start and shared by every test; stop checks it for null in case start failed
	 * before it was assigned.
	 */
	private static WebAppTestServer app;
	private static String base;
	private static File webapp;
	private static File received;

	@BeforeClass
	public static void start() throws Exception {
		// the queue folders of earlier runs stay behind
		app = new WebAppTestServer("nerone-webapp", "(jobs|Qs)/.+");
		base = app.base;
		webapp = app.webapp;
		received = app.received;
		// The copied config still names port 8080; the queue and servlet URLs must point at the
		// port this run got.
		replace(new File(webapp, "queues.xml"), "localhost:8080", "localhost:" + app.port);
		File webXml = new File(webapp, "WEB-INF/web.xml");
		replace(webXml, "localhost:8080", "localhost:" + app.port);
		// Delivered jobs go into this run's received folder instead of the path written in
		// web.xml.
		replace(webXml, "target/received", received.getAbsolutePath());
		// JSP support, for the info page
		app.start(true);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (app != null)
			app.stop();
	}

	/**
	 * Both items of the sample, with guids such as sample-1 that the tests rewrite to keep their
	 * output files apart.
	 */
	private static String sample() throws Exception {
		return read("src/test/resources/nerone/items.rss");
	}

	@Test
	public void postXmlAnswersTheTaggedRss() throws Exception {
		// The trailing arguments are form field name and value pairs; "xml" carries the RSS to tag
		// at once.
		String answer = call("POST", base + "/NEROne", "xml", sample());
		assertTrue(answer, answer.startsWith("200\n"));
		// the known entities, the guesses (persons and organisations only), the identifiers and
		// the places: the first place mentioned is the georss, the others fullgeo
		assertTrue(answer, answer.contains("<emm:entity id=\"1\" type=\"p\" count=\"1\" pos=\"14\" name=\"Angela Merkel\">Angela Merkel</emm:entity>"));
		assertTrue(answer, answer.contains("<emm:entity id=\"3\" type=\"o\" count=\"1\" pos=\"56\" name=\"European Commission\">European Commission</emm:entity>"));
		assertTrue(answer, answer.contains("<emm:guess type=\"p\" subtype=\"PER\" count=\"1\" pos=\"105\" name=\"Jane Doe\" rules=\"mp_function\" functions=\"President\">Jane Doe</emm:guess>"));
		assertTrue(answer, answer.contains("<emm:guess type=\"o\" subtype=\"ORG\" count=\"1\" pos=\"117\" name=\"Acme Widgets Ltd\" rules=\"mo_suffix\">Acme Widgets Ltd</emm:guess>"));
		assertTrue(answer, answer.contains("titles=\"Mr\">John Smith</emm:guess>"));
		assertFalse(answer, answer.contains("Springfield</emm:guess>"));
		assertTrue(answer, answer.contains("<emm:ifs type=\"x\" subtype=\"year\" pos=\"167\" count=\"1\" value=\"2023\">2023</emm:ifs>"));
		assertTrue(answer, answer.contains("<emm:ifs type=\"x\" subtype=\"percent\" pos=\"159\" count=\"1\" value=\"12\">12 %</emm:ifs>"));
		assertTrue(answer, answer.contains("<emm:georss name=\"Rome:Roma:Lazio:Italy\" id=\"16843373\""));
		assertTrue(answer, answer.contains("<emm:fullgeo name=\"Italy\" id=\"109\""));
		assertTrue(answer, answer.contains("<emm:fullgeo name=\"Paris:Paris:Ile de France:France\""));
		// the second item
		assertTrue(answer, answer.contains("<emm:georss name=\"Milan:Milano:Lombardy:Italy\""));
		// TimexMatcher, last in the processing order: "tomorrow" after the item's date
		assertTrue(answer, answer.contains("<emm:timex type=\"date\" pos=\"51\" value=\""));
	}

	@Test
	public void postJsonKeepsOnlyTheAllowedElements() throws Exception {
		String json = "[{\"guid\":\"j1\",\"title\":\"News\",\"language\":\"en\",\"contentType\":\"text/plain\","
				+ "\"text\":\"Angela Merkel met President Anna Berg in Rome. Prices grew 5 % in 2022.\"},"
				+ "{\"guid\":\"j2\",\"title\":\"Other\",\"language\":\"en\",\"text\":\"Nothing here.\"}]";
		String answer = call("POST", base + "/NEROne", "json", json);
		assertTrue(answer, answer.startsWith("200\n"));
		// substring(4) skips the "200\n" status prefix before the JSON is parsed.
		JsonArray items = JsonParser.parseString(answer.substring(4)).getAsJsonArray();
		assertEquals(2, items.size());
		JsonObject first = items.get(0).getAsJsonObject();
		assertEquals("j1", first.get("guid").getAsString());
		assertFalse(first.has("contentType"));
		StringBuilder kinds = new StringBuilder();
		// The element type and value of each element are joined into one string, so the order and
		// the full set are checked in a single assertion.
		for (JsonElement e : first.getAsJsonArray("elements")) {
			JsonObject o = e.getAsJsonObject();
			kinds.append(o.get("entityType").getAsString()).append('=').append(o.get("value").getAsString()).append(';');
		}
		// the year and the per cent (emm:ifs) are found but not let through
		assertEquals("emm:entity=Merkel;emm:entity=Angela Merkel;emm:guess=Anna Berg;emm:georss=Rome;", kinds.toString());
		// An item with no matches comes back with no "elements" key at all, not with an empty
		// array.
		assertFalse(items.get(1).getAsJsonObject().has("elements"));
	}

	@Test
	public void postIdIsQueuedProcessedAndDelivered() throws Exception {
		// The delivered file is named after the item guid (queued-7.xml), not the job id job-7, so
		// the guid is made unique to this test.
		String xml = sample().replace("<guid>sample-1</guid>", "<guid>queued-7</guid>");
		String answer = call("POST", base + "/NEROne", "id", "job-7", "xml", xml);
		assertEquals("200\n", answer);
		File delivered = waitFor(new File(received, "queued-7.xml"));
		assertTrue("the receiver got the processed job", delivered.isFile());
		String got = new String(Files.readAllBytes(delivered.toPath()), StandardCharsets.UTF_8);
		assertTrue(got, got.contains("name=\"Jane Doe\""));
		assertTrue(got, got.contains("<emm:georss name=\"Rome:Roma:Lazio:Italy\""));
		// the job file is gone once processed
		File jobs = new File(webapp, "jobs");
		// Polls for up to 50 × 100 ms, about 5 seconds, for the job folder to empty after
		// delivery.
		for (int i = 0; i < 50 && jobs.list().length > 0; i++)
			Thread.sleep(100);
		assertEquals(0, jobs.list().length);
	}

	@Test
	public void badRequestsAreAnswered400() throws Exception {
		// An id holding ".." is refused with 400 and no file is written outside the job folder.
		assertEquals("400\n", call("POST", base + "/NEROne", "id", "../outside", "xml", sample()));
		assertFalse(new File(webapp, "outside").exists());
		// A request with neither an xml nor a json field is also refused with 400.
		assertEquals("400\n", call("POST", base + "/NEROne", "other", "x"));
	}

	@Test
	public void getShowsTheInfoPage() throws Exception {
		String answer = call("GET", base + "/NEROne");
		assertTrue(answer, answer.startsWith("200\n"));
		assertTrue(answer, answer.contains("<td>version</td><td>1.7.1</td>"));
		// Only the dd/dd/dddd shape of the resources date is checked, because its value depends on
		// the files.
		assertTrue(answer, answer.matches("(?s).*<td>resources</td><td>\\d\\d/\\d\\d/\\d\\d\\d\\d</td>.*"));
	}

	@Test
	public void getFromFinderAnswersTheProcessedItem() throws Exception {
		// fromFinder names a single item; the check on finder-2 shows that only the named item is
		// answered.
		String answer = call("GET", base + "/NEROne?fromFinder=finder-1");
		assertTrue(answer, answer.startsWith("200\n"));
		assertTrue(answer, answer.contains("<guid>finder-1</guid>"));
		assertFalse(answer, answer.contains("finder-2"));
		assertTrue(answer, answer.contains("name=\"Emmanuel Macron\">Emmanuel Macron</emm:entity>"));
		assertTrue(answer, answer.contains("name=\"Paul Brown\" rules=\"hp_title\" titles=\"Mr\">Paul Brown</emm:guess>"));
		assertTrue(answer, answer.contains("<emm:georss name=\"Paris:Paris:Ile de France:France\""));
	}
}
