/*
 * Deploys the web app with its debug servlets and checks JustDisambiguate, NEROneDebug, the Poster
 * folder forwarder, ResourceManager's reload and the Swing debug tool's post. Before the server
 * starts, start rewrites ports and paths in three queue files and web.xml. It also writes an
 * exports/entities.gzip that holds one entity more than the local list, and drops two jobs into
 * the Poster's folder, one RSS and one not. Because the Poster works from startup, its test only
 * waits for results. The JustDisambiguate test depends on .match files that a prior /NEROne call
 * leaves in storeDir.
 */
package it.jrc.nerone.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static it.jrc.WebAppTestServer.call;
import static it.jrc.WebAppTestServer.read;
import static it.jrc.WebAppTestServer.waitFor;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import it.jrc.WebAppTestServer;
import it.jrc.rss.RSS;

/**
 * NEROne's debug servlets, Poster and ResourceManager as declared in src/main/webapp (copied to a
 * temporary folder, with the port of this run in place of 8080), in Jetty under /NEROne.
 */
public class NEROneDebugWebAppTest {

	private static WebAppTestServer app;
	private static String base;
	private static File webapp;
	private static File received;
	private static File entities;

	@BeforeClass
	public static void start() throws Exception {
		// The pattern also covers the debug and Poster job folders, besides the main queues.
		app = new WebAppTestServer("nerone-debug", "(jobs|Qs|WEB-INF/debug/.*-jobs|WEB-INF/poster/jobs)/.+");
		base = app.base;
		webapp = app.webapp;
		received = app.received;
		int port = app.port;
		for (String q : new String[] { "queues.xml", "WEB-INF/poster/queues.xml", "WEB-INF/debug/NEROneDebug-queues.xml" })
			replace(new File(webapp, q), "localhost:8080", "localhost:" + port);
		// the entity list ResourceManager refreshes, NEROne's, and the one it serves: one entity more
		entities = new File(webapp, "WEB-INF/resources/entities.gzip");
		// The served list is the local entities.txt plus one added entry, so an entity that only
		// the new list holds shows whether a reload really happened.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(webapp, "exports/entities.gzip")))) {
			out.write(Files.readAllBytes(new File(webapp, "WEB-INF/resources/entities.txt").toPath()));
			out.write("7 o u Nordic+Freight+Union\n".getBytes(StandardCharsets.UTF_8));
		}
		File webXml = new File(webapp, "WEB-INF/web.xml");
		replace(webXml, "localhost:8080", "localhost:" + port);
		replace(webXml, "target/received", received.getAbsolutePath());
		// The replaced text includes the following stopURL0 parameter, so only this entity-list
		// value is moved to the temporary copy; ResourceManager then writes there and not under
		// src.
		replace(webXml, "<param-value>src/main/webapp/WEB-INF/resources/entities.gzip</param-value></init-param>\n    <init-param><param-name>stopURL0",
				"<param-value>" + entities.getAbsolutePath() + "</param-value></init-param>\n    <init-param><param-name>stopURL0");
		// a job waiting for the Poster
		File posterJobs = new File(webapp, "WEB-INF/poster/jobs");
		posterJobs.mkdirs();
		Files.write(new File(posterJobs, "p1.job.xml").toPath(), sample().replace("<guid>sample-1</guid>", "<guid>posted-1</guid>")
				.getBytes(StandardCharsets.UTF_8));
		// Text that is not RSS, to show how the Poster handles a job it cannot read.
		Files.write(new File(posterJobs, "p2.job.xml").toPath(), "not RSS".getBytes(StandardCharsets.UTF_8));
		// false, unlike the info-page test class, since no JSP page is requested here.
		app.start(false);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (app != null)
			app.stop();
	}

	private static void replace(File f, String from, String to) throws Exception {
		// Fails the setup when the text to replace is missing, so a changed config cannot leave
		// the old port or path in place.
		assertTrue(f + " holds " + from, WebAppTestServer.replace(f, from, to));
	}

	private static String sample() throws Exception {
		return read("src/test/resources/nerone/debug/items.rss");
	}

	@Test
	public void justDisambiguateReusesTheMatchesNEROneStored() throws Exception {
		String one = sample().replace("<guid>item-1</guid>", "<guid>http://news.test/dbg/1</guid>")
				.replace("<guid>item-2</guid>", "<guid>http://news.test/dbg/2</guid>");
		File stored = new File("storeDir", "http:__news.test_dbg_1.match");
		// Removed first so matches left by an earlier run cannot make the first JustDisambiguate
		// call succeed.
		stored.delete();
		new File("storeDir", "http:__news.test_dbg_2.match").delete();
		// no stored matches for the items yet: the debug path fails
		assertTrue(call("POST", base + "/JustDisambiguate", "xml", one).startsWith("500\n"));

		// A plain NEROne call stores the matches that JustDisambiguate then reads back.
		assertTrue(call("POST", base + "/NEROne", "xml", one).startsWith("200\n"));
		assertTrue(stored.isFile());

		String all = call("POST", base + "/JustDisambiguate", "xml", one);
		assertTrue(all, all.startsWith("200\n"));
		assertTrue(all, all.contains("name=\"Angela Merkel\">Angela Merkel</emm:entity>"));
		assertTrue(all, all.contains("name=\"Jane Doe\" rules=\"mp_function\" functions=\"President\">Jane Doe</emm:guess>"));
		assertTrue(all, all.contains("<emm:georss name=\"Rome:Roma:Lazio:Italy\""));
		assertTrue(all, all.contains("<emm:ifs type=\"x\" subtype=\"year\" pos=\"167\" count=\"1\" value=\"2023\">2023</emm:ifs>"));
		// the second item gets its own stored matches
		String second = all.substring(all.indexOf("http://news.test/dbg/2"));
		assertFalse(second, second.contains("Angela Merkel"));
		assertTrue(second, second.contains("name=\"Milan:Milano:Lombardy:Italy\""));

		// The SkipGuessed variant keeps known entities but gives no guesses at all.
		String skip = call("POST", base + "/JustDisambiguateSkipGuessed", "xml", one);
		assertTrue(skip, skip.startsWith("200\n"));
		assertTrue(skip, skip.contains("name=\"Angela Merkel\">Angela Merkel</emm:entity>"));
		assertFalse(skip, skip.contains("emm:guess"));
	}

	@Test
	public void debugJobWithIdIsProcessedAndDelivered() throws Exception {
		String xml = sample().replace("<guid>sample-1</guid>", "<guid>debug-7</guid>");
		assertEquals("200\n", call("POST", base + "/NEROneDebug", "id", "job-7", "xml", xml));
		File delivered = waitFor(new File(received, "debug-7.xml"));
		assertTrue("the receiver got the processed job", delivered.isFile());
		String got = new String(Files.readAllBytes(delivered.toPath()), StandardCharsets.UTF_8);
		assertTrue(got, got.contains("name=\"Jane Doe\""));
		assertTrue(got, got.contains("name=\"Milan:Milano:Lombardy:Italy\""));
		assertEquals("400\n", call("POST", base + "/NEROneDebug", "other", "x"));
	}

	@Test
	public void posterForwardsTheJobsOfItsFolder() throws Exception {
		// The Poster began on its folder when the server started; this only waits for its
		// delivery.
		File delivered = waitFor(new File(received, "posted-1.xml"));
		assertTrue("the receiver got the posted job", delivered.isFile());
		String got = new String(Files.readAllBytes(delivered.toPath()), StandardCharsets.UTF_8);
		assertTrue(got, got.contains("Rain is expected in Milan tomorrow."));
		assertFalse(new File(webapp, "WEB-INF/poster/jobs/p1.job.xml").exists());
		// a job that is no RSS is kept aside
		assertTrue(waitFor(new File(webapp, "WEB-INF/poster/jobs/p2.job.error")).isFile());
	}

	@Test
	public void resourceManagerReloadsTheEntityList() throws Exception {
		// An unknown action is answered 400.
		assertEquals("400\n", call("GET", base + "/ResourceManager?action=other"));
		String xml = sample().replace("Angela Merkel met", "The Nordic Freight Union and Angela Merkel met");
		// Before the reload the added entity is not known, which shows the later match comes from
		// the new list.
		assertFalse(call("POST", base + "/NEROne", "xml", xml).contains(">Nordic Freight Union</emm:entity>"));
		assertEquals("200\n", call("GET", base + "/ResourceManager?action=reload"));
		// Equal sizes show that the served file was copied over the local entity list.
		assertEquals(new File(webapp, "exports/entities.gzip").length(), entities.length());
		// NEROne has read the new list: the entity only it holds is found, the others still
		String answer = call("POST", base + "/NEROne", "xml", xml);
		assertTrue(answer, answer.contains("name=\"Nordic Freight Union\">Nordic Freight Union</emm:entity>"));
		assertTrue(answer, answer.contains("name=\"Angela Merkel\">Angela Merkel</emm:entity>"));
	}

	@Test
	public void debugToolPostsTheShownItemAndReadsTheAnswer() throws Exception {
		// the debug tools' Main opens its window when made
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// the item of the shipped sample output, stripped of its tags, tagged again
		RSS rss = new it.jrc.nerone.debug.gui.MainTestAccess().post(base + "/NEROne",
				"apache-tomcat-8.5.4/webapps/output/newone/guessing.coref/2-sample.xml", "item-2");
		// Only the requested guid, item-2, is taken from the sample file and posted.
		assertEquals(1, rss.getItems().size());
		assertEquals("item-2", rss.getItems().get(0).getGuid());
		assertEquals("Milan", rss.getItems().get(0).getElements("emm:georss").get(0).getValue());
	}
}
