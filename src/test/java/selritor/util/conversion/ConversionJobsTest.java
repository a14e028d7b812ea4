/*
 * Runs the ConvertToPlainText, getMetadata and mergeFiles jobs through their main methods on files
 * in a temporary folder. Before each test a local HTTP server serves the sample pages from PAGES,
 * and it is stopped after the test. The first test fetches two live pages and one unreachable
 * address, then checks the saved HTML and the header lines and text of the converted files. The
 * second test writes two converted files by hand, then checks the language and URL list extracted
 * from them and the merged text.
 */
package selritor.util.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class ConversionJobsTest {

	private static final Path PAGES = Paths.get("src/test/resources/conversion/pages");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private int port;

	/** Serves the sample pages on this machine. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; the chosen port is read back once the server
		// starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			Path p = PAGES.resolve(ex.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(p) ? Files.readAllBytes(p) : new byte[0];
			ex.getResponseHeaders().set("Content-Type", "text/html");
			// A missing file, and also an empty one, gets 404 with length -1, meaning no body; any
			// other file gets 200 and its exact length.
			ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	private static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void convertToPlainTextJob() throws Exception {
		int deadPort;
		// The socket binds a free port and is closed at once, so no one listens on deadPort and
		// fetching that URL fails.
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		File links = tmp.newFile("links.txt");
		// Each link line holds a language and a URL separated by a tab; the line starting with %
		// is a comment.
		Files.write(links.toPath(), ("% comment line\n"
				+ "en\thttp://127.0.0.1:" + port + "/flood.html\n"
				+ "en\thttp://127.0.0.1:" + deadPort + "/none.html\n"
				+ "it\thttp://127.0.0.1:" + port + "/bank.html\n").getBytes(StandardCharsets.UTF_8));
		File root = tmp.getRoot();
		File out = tmp.newFolder("out");
		ConvertToPlainText.main(new String[] {links.getPath(), out.getPath()});

		// the Windows separators in the code make these plain file names beside the output folder
		File html1 = new File(root, "out\\html\\file_1.html");
		assertTrue(html1.isFile());
		assertTrue(new String(Files.readAllBytes(html1.toPath()), StandardCharsets.UTF_8).contains("<title>"));
		List<String> t1 = lines(new File(root, "out\\converted\\file_1_en.txt"));
		assertEquals("1", t1.get(0));
		assertEquals("en", t1.get(1));
		assertEquals("2012-03-05T08:00:00Z", t1.get(2));
		assertEquals("http://127.0.0.1:" + port + "/flood.html", t1.get(3));
		assertEquals("Flood warning issued for the river valley", t1.get(4));
		String text1 = String.join("\n", t1.subList(5, t1.size()));
		assertTrue(text1.contains("Heavy rain caused a flood warning in the river valley on Monday."));
		// Neither of these words may reach the extracted text.
		assertFalse(text1.contains("tracking"));
		assertFalse(text1.contains("font-family"));
		// the page that could not be fetched takes no number
		List<String> t2 = lines(new File(root, "out\\converted\\file_2_it.txt"));
		assertEquals("2", t2.get(0));
		// The date is kept in the page's own form, here 20120307 rather than the ISO stamp of the
		// first page.
		assertEquals("20120307", t2.get(2));
		assertEquals("Banca centrale: tassi invariati", t2.get(4));
		assertTrue(String.join("\n", t2).contains("L'inflazione \u00e8 stabile."));
		assertFalse(new File(root, "out\\converted\\file_3_en.txt").exists());
	}

	@Test
	public void getMetadataAndMergeFilesJobs() throws Exception {
		File in = tmp.newFolder("converted");
		// The same header layout as the converted files, with an empty date line in a.txt.
		Files.write(new File(in, "a.txt").toPath(), "1\nen\n\nhttp://localhost/a\nA\ntext a\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(in, "b.txt").toPath(), "2\nde\n2012\nhttp://localhost/b\nB\ntext b\n".getBytes(StandardCharsets.UTF_8));
		File links = new File(tmp.getRoot(), "links.txt");
		getMetadata.main(new String[] {in.getPath(), links.getPath()});
		List<String> l = lines(links);
		assertEquals(2, l.size());
		// contains() is used because the order of the two lines is not asserted.
		assertTrue(l.contains("en\thttp://localhost/a"));
		assertTrue(l.contains("de\thttp://localhost/b"));
		File merged = new File(tmp.getRoot(), "merged.txt");
		mergeFiles.main(new String[] {in.getPath(), merged.getPath()});
		String m = new String(Files.readAllBytes(merged.toPath()), StandardCharsets.UTF_8);
		assertTrue(m.contains("text a") && m.contains("text b"));
		// split() drops trailing empty strings, so a separator counts here only if some text, even
		// a newline, follows it; two input files must give three pieces.
		assertEquals(2, m.split("-------------------").length - 1);
	}
}
