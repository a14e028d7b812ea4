/*
 * Starts the GuessingServlet once for the whole class, in Jetty over a copied webapp, and drives
 * it over HTTP the way a user or another service would. GET requests fetch the form page and the
 * manage page and send the phase-out commands. Multipart POSTs submit the test form. Plain form
 * POSTs queue jobs, whose results the webapp then delivers as files into the received folder. The
 * server, client and folders are static and shared by all tests, so a test that changes the pool
 * state, such as phaseOutAndBack, has to restore it.
 */
package it.jrc.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static it.jrc.WebAppTestServer.read;
import static it.jrc.WebAppTestServer.replace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import it.jrc.WebAppTestServer;

/**
 * The GuessingServlet as a user runs it: src/main/webapp (copied to a temporary folder, with the
 * port of this run in place of 8080) in Jetty under /NEROne, guessing with the sample grammars.
 */
public class GuessingServletTest {

    /**
     * Set once in start and read by every test. Each one stays null if start fails, which stop
     * checks.
     */
    private static WebAppTestServer app;
    private static String url;
    private static File webapp;
    private static File received;
    private static CloseableHttpClient client;

    @BeforeClass
    public static void start() throws Exception {
        // the queue folders of earlier runs stay behind
        app = new WebAppTestServer("guessing-webapp", "(jobs|Qs|WEB-INF/extract/guessing/(jobs|Qs|errors))/.*");
        webapp = app.webapp;
        received = app.received;
        // The queue targets in the copied config name port 8080. They are pointed at the port of
        // this run.
        replace(new File(webapp, "WEB-INF/extract/guessing/queues.xml"), "localhost:8080", "localhost:" + app.port);
        // Delivered results then land in this run's received folder, which queuedJobs reads.
        replace(new File(webapp, "WEB-INF/web.xml"), "target/received", received.getAbsolutePath());
        app.start(true);
        url = app.base + "/Guessing";
        client = HttpClients.createDefault();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (client != null) {
            client.close();
        }
        if (app != null) {
            app.stop();
        }
    }

    /**
     * The same sample feed is used by the form test and by the queued jobs. queuedJobs edits its
     * text to build the failing job.
     */
    private static String sample() throws Exception {
        return read("src/test/resources/extract/guessing.rss");
    }

    /** @return the status, then a newline, then the body */
    private static String call(HttpUriRequest req) throws Exception {
        // The body is read in full as UTF-8 before try-with-resources closes the response. With no
        // entity, the result is just the status and a newline.
        try (CloseableHttpResponse res = client.execute(req)) {
            HttpEntity e = res.getEntity();
            return res.getStatusLine().getStatusCode() + "\n" + (e == null ? "" : EntityUtils.toString(e, "UTF-8"));
        }
    }

    private static String post(String... form) throws Exception {
        // The arguments are field names and values in turn, as in ("id", "job-1.xml", "xml",
        // feed).
        return WebAppTestServer.call("POST", url, form);
    }

    private static String form(MultipartEntityBuilder b) throws Exception {
        HttpPost p = new HttpPost(url);
        p.setEntity(b.build());
        return call(p);
    }

    private static MultipartEntityBuilder free(String lang, String text) {
        // The text is sent as a UTF-8 text/plain part, so non-ASCII text reaches the servlet
        // intact.
        return MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8)
                .addTextBody("guessingtestsource", "free").addTextBody("guessingtestfreelang", lang)
                .addTextBody("guessingtestfreetext", text, ContentType.create("text/plain", StandardCharsets.UTF_8));
    }

    private static File waitFor(File f) throws Exception {
        // Polls up to 100 times at 200 ms, about 20 seconds. If the file never appears it is still
        // returned, and the failure shows up when the caller reads it.
        for (int i = 0; i < 100 && !f.exists(); i++) {
            Thread.sleep(200);
        }
        // Waits another 200 ms after the file appears, so reading does not begin the moment the
        // file is created.
        Thread.sleep(200);
        return f;
    }

    @Test
    public void pages() throws Exception {
        String main = call(new HttpGet(url));
        // The form page must offer the guessingtestsource field that the form posts below depend
        // on.
        assertTrue(main, main.startsWith("200\n") && main.contains("name=\"guessingtestsource\""));
        String manage = call(new HttpGet(url + "?op=manage"));
        assertTrue(manage, manage.contains("variant guess pool languages: [en]"));
        assertTrue(manage, manage.contains("pool status: RUNNING"));
        // An op the servlet does not know gives status 400.
        assertTrue(call(new HttpGet(url + "?op=other")).startsWith("400\n"));
    }

    @Test
    public void phaseOutAndBack() throws Exception {
        String out = call(new HttpGet(url + "?op=dophaseout"));
        // The body echoes the command and ends with "Done.".
        assertTrue(out, out.startsWith("200\n") && out.contains("Command [dophaseout]") && out.endsWith("Done."));
        assertTrue(call(new HttpGet(url + "?op=manage")).contains("pool status: PAUSED"));
        // Ending the phase-out brings the pool back with its languages. This matters because the
        // server is shared with the other tests.
        assertTrue(call(new HttpGet(url + "?op=endphaseout")).endsWith("Done."));
        assertTrue(call(new HttpGet(url + "?op=manage")).contains("variant guess pool languages: [en]"));
    }

    @Test
    public void testForm() throws Exception {
        // free text in a language without grammar: English is used
        String xml = form(free("xx", "Yesterday Mr John Smith met President Jane Doe of Acme Widgets Ltd."));
        assertTrue(xml, xml.startsWith("200\n"));
        // The language "xx" has no grammar, yet guesses come back with the English rules.
        assertTrue(xml, xml.contains("<emm:guess type=\"p\" name=\"John Smith\" titles=\"Mr\" pos=\"24\" rules=\"hp_title\">"));
        assertTrue(xml, xml.contains("<emm:guess type=\"o\" name=\"Acme Widgets Ltd\""));
        assertTrue(xml, xml.contains("<emm:extractg rule=\"p_function\" confidence=\"medium\""));

        // an RSS file shown on the page; its known entity is not guessed again
        String page = form(MultipartEntityBuilder.create().addTextBody("guessingtestsource", "rss")
                .addBinaryBody("guessingtestrssxml", sample().getBytes(StandardCharsets.UTF_8),
                        ContentType.APPLICATION_XML, "guessing.rss")
                .addTextBody("guessingtestvisual", "on"));
        // With "guessingtestvisual" on, the answer is an HTML page that names the uploaded file.
        assertTrue(page, page.startsWith("200\n") && page.contains("source: guessing.rss"));
        assertTrue(page, page.contains("<b>Karl Otto Lind</b>"));
        assertTrue(page, page.contains("knownx=true"));
        // Anna Berg is known in the sample, so she has no guess row on the page.
        assertFalse(page, page.contains("<b>Anna Berg</b></td><td>\ntype=p"));

        // Empty text, or a form without a source field, gives 400.
        assertTrue(form(free("en", "")).startsWith("400\n"));
        assertTrue(form(MultipartEntityBuilder.create().addTextBody("guessingtestfreetext", "x")).startsWith("400\n"));
        // an RSS source without its file fails inside the guessing: an error, not an empty page
        assertTrue(form(MultipartEntityBuilder.create().addTextBody("guessingtestsource", "rss")).startsWith("500\n"));
    }

    @Test
    public void queuedJobs() throws Exception {
        // The job is accepted with an empty 200 answer and processed later. The delivered file is
        // named from the feed's content: job-2 replaces "guessing-job" in the text and is
        // delivered as guessing-bad.xml.
        assertEquals("200\n", post("id", "job-1.xml", "xml", sample()));
        String delivered = new String(Files.readAllBytes(waitFor(new File(received, "guessing-job.xml")).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(delivered, delivered.contains("<emm:guess type=\"p\" name=\"Karl Otto Lind\" functions=\"President\""));
        assertTrue(delivered, delivered.contains("name=\"Jane Doe\""));
        // Once delivered, the job file has left the jobs folder.
        assertEquals(0, new File(webapp, "WEB-INF/extract/guessing/jobs").list().length);

        // a failing guess (a known entity without type) is dumped, and the RSS still goes on
        assertEquals("200\n", post("id", "job-2.xml", "xml", sample().replace("guessing-job", "guessing-bad")
                .replace(" type=\"p\" name=\"Anna Berg\"", " name=\"Anna Berg\"")));
        waitFor(new File(received, "guessing-bad.xml"));
        File[] dumps = new File(webapp, "WEB-INF/extract/guessing/errors").listFiles();
        // Exactly one dump is written for the failing job, and it records the throwable.
        assertEquals(1, dumps.length);
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath()), StandardCharsets.UTF_8).contains("<throwable>"));

        // An id that climbs out of the folder with "../" is refused with 400.
        assertTrue(post("id", "../outside.xml", "xml", sample()).startsWith("400\n"));
    }
}
