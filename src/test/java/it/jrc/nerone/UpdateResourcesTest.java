/*
 * Serves a resource file from a local HttpServer with a Last-Modified header and runs
 * UpdateResources against it twice. The first run has a local timestamp later than the server's,
 * so the file and NEROne are left alone. The second run has lastUpdated set to 0, so the file is
 * overwritten and reInit is called once. An anonymous NEROne subclass counts the reInit calls
 * instead of reloading modules.
 */
package it.jrc.nerone;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * UpdateResources, the hourly task NEROne's init schedules for its resourceFileN parameters: a
 * resource newer on the server than the local copy is fetched and the modules re-initialised.
 */
public class UpdateResourcesTest {

	@Test
	public void newerResourceIsFetchedAndNEROneReinitialised() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the resource URL is
		// built.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/entities.gzip", ex -> {
			byte[] body = "new list".getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Last-Modified", "Sat, 12 Dec 2026 10:00:00 GMT");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		try {
			File file = File.createTempFile("entities", ".gzip");
			Files.write(file.toPath(), "old list".getBytes(StandardCharsets.UTF_8));
			NEROne.Resource r = new NEROne.Resource();
			r.file = file.getPath();
			r.url = "http://localhost:" + http.getAddress().getPort() + "/entities.gzip";
			ArrayList<NEROne.Resource> ress = new ArrayList<NEROne.Resource>();
			ress.add(r);
			// A one-element array, because the anonymous subclass can only capture effectively
			// final locals yet has to change the count.
			int[] reInits = { 0 };
			NEROne nero = new NEROne() {
				@Override
				public void reInit() {
					reInits[0]++;
				}
			};

			// the local copy is dated after the server's: nothing to do
			r.lastUpdated = System.currentTimeMillis() + 24 * 3600 * 1000L * 365 * 10;
			new UpdateResources(ress, nero).run();
			assertEquals("old list", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			assertEquals(0, reInits[0]);

			r.lastUpdated = 0;
			new UpdateResources(ress, nero).run();
			assertEquals("new list", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			assertEquals(1, reInits[0]);
		} finally {
			http.stop(0);
		}
	}
}
