/*
 * Tests the emmutils classes and their main methods against a local HTTP server that is started
 * fresh for each test. runMain calls a class's static main with System.out captured, and the
 * server records every request so tests can check what the HTTP client sent. JUnit 4 makes a new
 * instance per test, so received starts empty each time and fills in arrival order. The indexes
 * tests read from it therefore count the requests made earlier in the same test.
 */
package it.jrc.emmutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class EmmUtilsJobsTest {

	/**
	 * Creates a folder before each test and deletes it afterwards, so files made with newFile do
	 * not outlive the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	/**
	 * Root URL of the running server, set in startServer once the real port is known.
	 */
	private String base;
	/** method, path, content type and body of each request received */
	private final List<String> received = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when base is built; the
		// backlog 0 means the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler serves every path: it records the request and replies with the same small
		// UTF-8 HTML page.
		server.createContext("/", ex -> {
			// The body is read in full before replying, so the record holds the whole posted form
			// or multipart upload.
			byte[] in = ex.getRequestBody().readAllBytes();
			// The handler runs on the server's thread while tests read the list on the test
			// thread.
			synchronized (received) {
				// The first line is "METHOD path content-type", for example "POST /form
				// application/x-www-form-urlencoded", and the body follows; a request without a
				// Content-Type records "null".
				received.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
						+ ex.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(in, StandardCharsets.UTF_8));
			}
			// The body holds a non-ASCII character so tests can check that clients decode with the
			// charset taken from the header.
			byte[] out = "<html><head><title>t</title></head><body>caf\u00e9</body></html>".getBytes(StandardCharsets.UTF_8);
			// Only /missing answers 404; every other path gets 200.
			int code = ex.getRequestURI().getPath().equals("/missing") ? 404 : 200;
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// The length is a byte count, which for this page is one more than the char count
			// because é takes two bytes in UTF-8.
			ex.sendResponseHeaders(code, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * main is found by reflection. The args array is cast to Object so it goes in as main's single
	 * parameter rather than being spread as varargs. Exceptions from main arrive wrapped in
	 * InvocationTargetException, and System.out is restored in any case.
	 */
	private static String runMain(String cls, String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush together with UTF-8 means the buffer decoded on return holds everything main
		// printed.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Class.forName(cls).getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void templateMain() throws Exception {
		File f = tmp.newFile("page.tpl");
		// Has one parameter slot, one macro block and a literal "<" that is not a tag.
		Files.write(f.toPath(), "<title><$title></title><ul><^item><li><$item></li><^></ul><p>a < b</p>".getBytes(StandardCharsets.UTF_8));
		String out = runMain("it.jrc.emmutils.Template", f.getPath());
		// the macro names, then the cleared template twice
		assertTrue(out.startsWith("item\n<title></title><ul></ul><p>a < b</p>\n"));
	}

	@Test
	public void templateParametersAndMacros() throws Exception {
		Template t = new Template();
		t.parse(new StringReader("<h1><$title></h1><^row><td><$row></td><^>!"));
		// Returns 1, matching the single <$title> slot.
		assertEquals(1, t.setParameter("title", "News"));
		// Two values give two copies of the macro body, each with <$row> filled in.
		assertEquals(2, t.expandMacro("row", new Vector<String>(Arrays.asList("a", "b"))));
		assertEquals("<h1>News</h1><td>a</td><td>b</td>!", t.toString());
		// Drops the macro expansions but keeps the parameter already set, so "News" stays.
		t.clearMacros();
		assertEquals("<h1>News</h1>!", t.toString());
		// An unknown macro name expands zero times.
		assertEquals(0, t.expandMacro("none"));
	}

	@Test
	public void alphaGuidHashesEveryLetter() throws Exception {
		assertTrue(!Utils.createAlphaGuid("Rome floods").equals(Utils.createAlphaGuid("Rome votes")));
		// Commas, digits and extra punctuation do not change the guid: "Rome, floods 2!" gives the
		// same value as "Rome floods".
		assertEquals(Utils.createAlphaGuid("Rome floods"), Utils.createAlphaGuid("Rome, floods 2!"));
	}

	@Test
	public void httpUrlMain() throws Exception {
		String out = runMain("it.jrc.emmutils.HTTPUrl");
		assertTrue(out.contains("getUrl: http://www.moh.gov.cn/zhuzhan/index.shtml\n"));
		assertTrue(out.contains("getDocName :index.shtml\n"));
	}

	@Test
	public void httpUrlResolvesRelativeLinks() {
		HTTPUrl page = new HTTPUrl("http://www.example.com:8080/docs/incl/f1.html?x=1");
		// ".." climbs from /docs/incl to /docs, and the host and port are kept.
		assertEquals("http://www.example.com:8080/docs/img/a.png", new HTTPUrl(page, "../img/a.png").getUrl());
		assertEquals("http://www.example.com:8080/docs/incl/b.html", new HTTPUrl(page, "b.html").getUrl());
		// A leading "/" replaces the whole path and drops the page's query; the space in the new
		// query is encoded as %20.
		assertEquals("http://www.example.com:8080/r.html?q=a%20b", new HTTPUrl(page, "/r.html?q=a b").getUrl());
		// ".." above the root stays at the root, and the scheme is kept for both http and https.
		assertEquals("http://www.example.com/up.html", new HTTPUrl(new HTTPUrl("http://www.example.com/"), "../up.html").getUrl());
		assertEquals("https://www.example.com/up.html", new HTTPUrl(new HTTPUrl("https://www.example.com/"), "../up.html").getUrl());
		// A fragment-only link keeps the page's path and query.
		assertEquals("http://www.example.com:8080/docs/incl/f1.html?x=1#sec", new HTTPUrl(page, "#sec").getUrl());
		// The host comes back without the port or the fragment.
		assertEquals("www.example.com", new HTTPUrl("http://www.example.com:8080#menu").getHost());
		assertEquals("x=1", page.getQuery());
		assertEquals("/docs/incl/f1.html", page.getPath());
	}

	@Test
	public void httpStreamReadsFromLocalServer() throws Exception {
		HTTPStream s = new HTTPStream(base + "/page.html#top");
		assertEquals(200, s.getStatus());
		// Taken from the charset in the server's Content-Type header.
		assertEquals("utf-8", s.getEncoding());
		assertEquals("top", s.getFragment());
		String body = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		s.close();
		assertTrue(body.contains("caf\u00e9"));
		// A 404 is reported as a status, not thrown.
		assertEquals(404, new HTTPStream(base + "/missing").getStatus());
		String out = runMain("it.jrc.emmutils.HTTPStream", base + "/main.html");
		assertTrue(out.contains("status :200"));
	}

	@Test
	public void httpGetFormPostAndMultipartPost() throws Exception {
		HTTP http = new HTTP();
		assertEquals(200, http.Call(base + "/get"));
		assertEquals(404, http.Call(base + "/missing"));
		HashMap<String, Object> form = new HashMap<String, Object>();
		form.put("q", "caf\u00e9 au lait");
		form.put("tag", new ArrayList<String>(Arrays.asList("a", "b")));
		// The map is sent url-encoded in UTF-8: é becomes %C3%A9 and spaces become "+". The list
		// value is sent as a repeated key.
		assertEquals(200, http.Post(base + "/form", form));
		File f = tmp.newFile("data.bin");
		Files.write(f.toPath(), "payload".getBytes(StandardCharsets.UTF_8));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("name", "data.bin");
		assertEquals(200, http.Post(base + "/upload", f, params));
		// Index 2, because requests 0 and 1 are the /get and /missing calls above.
		String formReq = received.get(2);
		assertTrue(formReq.startsWith("POST /form application/x-www-form-urlencoded"));
		assertTrue(formReq.contains("q=caf%C3%A9+au+lait") && formReq.contains("tag=a&tag=b"));
		String upload = received.get(3);
		assertTrue(upload.startsWith("POST /upload multipart/form-data"));
		assertTrue(upload.contains("filename=\"data.bin\"") && upload.contains("payload"));
		// no server on this port: -1
		assertEquals(-1, http.Call("http://127.0.0.1:1/none"));
	}

	@Test
	public void httpMainPostsGivenFileToGivenUrl() throws Exception {
		File f = tmp.newFile("reallBinary.hex");
		Files.write(f.toPath(), "0102".getBytes(StandardCharsets.UTF_8));
		String out = runMain("it.jrc.emmutils.HTTP", base + "/FS", f.getPath());
		assertEquals("200", out.trim());
		// Index 0, because this test's server is new and this is its first request.
		String req = received.get(0);
		assertTrue(req.startsWith("POST /FS multipart/form-data"));
		// The path field and "c:/temp" are added by HTTP.main itself; only the URL and the file
		// come from the arguments.
		assertTrue(req.contains("name=\"path\"") && req.contains("c:/temp") && req.contains("0102"));
	}
}
