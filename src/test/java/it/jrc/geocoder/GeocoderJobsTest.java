/*
 * Loads the geocoder once from the sample gazetteer and checks it in three uses. runForRSSMixed
 * tags the items of a parsed feed. testGeoRSS writes "_places" and "_rest" files next to an input
 * file. An init given a work folder runs as a worker: it picks job files from the folder's jobs
 * directory and posts the results to the queue named in queues.xml. Here that queue is a JDK
 * HttpServer that records the bodies it receives.
 */
package it.jrc.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** The old geocoder on the sample gazetteer: direct calls, testGeoRSS, and as a queue worker. */
public class GeocoderJobsTest {

	static final String RES = "src/main/webapp/WEB-INF/resources";

	/**
	 * Three items: two name places and the "Quiet day" item names none, which gives the "coded=2
	 * uncoded=1" summary.
	 */
	static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<rss version=\"2.0\" xmlns:emm=\"http://emm.jrc.it\" xmlns:iso=\"http://www.iso.org/3166\"><channel>"
			+ "<title>geo</title><guid>geofeed</guid>"
			+ "<item><title>Floods in Rome</title><description>Italian rescuers reached Rome and Paris.</description>"
			+ "<guid>g1</guid><pubDate>2026-12-12T10:00+0000</pubDate><iso:language>en</iso:language></item>"
			+ "<item><title>Help</title><description>Italy asks France for help after floods in Rome.</description>"
			+ "<guid>g3</guid><pubDate>2026-12-12T12:00+0000</pubDate><iso:language>en</iso:language></item>"
			+ "<item><title>Quiet day</title><description>Nothing happened.</description>"
			+ "<guid>g2</guid><pubDate>2026-12-12T11:00+0000</pubDate><iso:language>en</iso:language></item>"
			+ "</channel></rss>";

	static ProcessRSS direct;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void load() {
		// Passing no work folder gives a geocoder for direct calls only, with no worker to end.
		direct = new GeocodeMatcher().init(RES, null);
	}

	/**
	 * Collects each place id and appends "a" to matches of an adjective, so "Italian" gives
	 * "109a". An item with no emm:georss elements gives an empty list.
	 */
	static List<String> ids(RSSItem item) {
		List<String> ret = new ArrayList<String>();
		ArrayList<SimpleElement> elems = item.getElements("emm:georss");
		if (elems != null) {
			for (SimpleElement e : elems) {
				ret.add(e.getAttributeValue("id") + (e.getAttributeValue("adjective") != null ? "a" : ""));
			}
		}
		return ret;
	}

	@Test
	public void runForRSSMixedTagsPlaces() throws Exception {
		RSS rss = new RSSParser().parse(new StringReader(FEED));
		assertEquals("Items coded=2 uncoded=1", direct.runForRSSMixed(rss));
		List<String> found = ids(rss.getItems().get(0));
		assertTrue(found.toString(), found.contains("16843373")); // Rome
		assertTrue(found.toString(), found.contains("16843339")); // Paris, France
		assertFalse(found.toString(), found.contains("16843490")); // not Paris, Texas
		assertTrue(found.toString(), found.contains("109a")); // "Italian"
		assertTrue(ids(rss.getItems().get(2)).isEmpty());
	}

	@Test
	public void testGeoRSSWritesPlacesAndRest() throws Exception {
		File in = tmp.newFile("feed.rss");
		Files.write(in.toPath(), FEED.getBytes(StandardCharsets.UTF_8));
		// The results go to the input's path with "_places" and "_rest" appended.
		direct.testGeoRSS(in, false);
		String places = new String(Files.readAllBytes(new File(in + "_places").toPath()), StandardCharsets.UTF_8);
		String rest = new String(Files.readAllBytes(new File(in + "_rest").toPath()), StandardCharsets.UTF_8);
		assertTrue(places, places.contains("<id>75</id>"));
		assertFalse(places, places.contains("<id>16843373</id>"));
		// Rome's id shows up in the rest file, just before the guid of the third item.
		assertTrue(rest, rest.contains("<id>16843373</id>\n<guid>g3</guid>"));
	}

	@Test
	public void workerSendsGeocodedJobToQueue() throws Exception {
		List<String> posts = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, which queues.xml then takes from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/receiver", ex -> {
			try (InputStream body = ex.getRequestBody()) {
				// Decodes the form-encoded body, so the assertions can search the raw feed text.
				posts.add(URLDecoder.decode(new String(body.readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			}
			// A length of -1 sends the 200 with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			File work = tmp.newFolder("work");
			File jobs = new File(work, "jobs");
			jobs.mkdirs();
			Files.write(new File(work, "queues.xml").toPath(), ("<queues><queue name=\"next\" type=\"rss\" url=\"http://localhost:"
					+ server.getAddress().getPort() + "/receiver\"/></queues>").getBytes(StandardCharsets.UTF_8));
			File job = new File(jobs, "geofeed.job.xml");
			Files.write(job.toPath(), FEED.getBytes(StandardCharsets.UTF_8));
			// A truncated feed, to check how the worker handles a job it cannot parse.
			File bad = new File(jobs, "broken.job.xml");
			Files.write(bad.toPath(), "<rss><channel>".getBytes(StandardCharsets.UTF_8));

			// This time the work folder is given, so a worker is started and must be stopped with
			// end.
			ProcessRSS worker = new GeocodeMatcher().init(RES, work.getPath());
			// Waits up to 100 times 100 ms for the first post.
			for (int i = 0; i < 100 && posts.isEmpty(); i++) {
				Thread.sleep(100);
			}
			worker.end();
			// Only the good job is posted, under its channel guid "geofeed". Its job file is gone,
			// and the broken job is renamed to ".error".
			assertEquals(1, posts.size());
			assertTrue(posts.get(0), posts.get(0).contains("id=geofeed"));
			assertTrue(posts.get(0), posts.get(0).contains("<emm:georss name=\"Rome:Roma:Lazio:Italy\" id=\"16843373\""));
			assertFalse(job.exists());
			assertTrue(new File(jobs, "broken.job.error").exists());
		} finally {
			// The receiver is stopped even when an assertion fails.
			server.stop(0);
		}
	}
}
