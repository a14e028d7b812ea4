package it.jrc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.stream.Stream;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * For the web-app tests: src/main/webapp copied to a temporary folder (where the test puts the
 * port of this run in place of 8080) and run in an embedded Jetty under /NEROne; and the HTTP
 * calls the tests make.
 */
public class WebAppTestServer {

	public final int port;
	/** the copy of src/main/webapp */
	public final File webapp;
	/** a folder beside it, for the receiver stand-in */
	public final File received;
	/** http://localhost:port/NEROne */
	public final String base;
	private Server server;

	/**
	 * Copies src/main/webapp, leaving out the files whose path in it ('/'-separated) matches skip.
	 */
	public WebAppTestServer(String prefix, String skip) throws Exception {
		// Port 0 makes the OS pick a free port; the socket is closed again so that Jetty can bind
		// the same port in start.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path tmp = Files.createTempDirectory(prefix);
		webapp = tmp.resolve("webapp").toFile();
		received = tmp.resolve("received").toFile();
		base = "http://localhost:" + port + "/NEROne";
		Path src = new File("src/main/webapp").toPath();
		try (Stream<Path> all = Files.walk(src)) {
			// The walk yields each folder before its contents, and src itself first with an empty
			// relative path, so the root of the copy exists before any file is copied into it.
			for (Path p : (Iterable<Path>) all::iterator) {
				Path rel = src.relativize(p);
				// matches() must cover the whole relative path. A pattern like "jobs/.*" drops the
				// folder's contents but keeps the folder "jobs" itself, so it is still created
				// empty.
				if (rel.toString().matches(skip))
					continue;
				Path to = webapp.toPath().resolve(rel.toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Starts Jetty on the copy; with jsp, the JSP pages are served too. */
	public void start(boolean jsp) throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext(webapp.getPath(), "/NEROne");
		// Classes on the test class path are found before the web app's own, so the web app runs
		// against the classes under test.
		context.setParentLoaderPriority(true);
		if (jsp) {
			// Without the Jasper initializer, started as a bean of the context, the JSP pages are
			// not compiled or served.
			context.setAttribute("org.eclipse.jetty.containerInitializers",
					Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
			context.addBean(new ServletContainerInitializersStarter(context), true);
		}
		server.setHandler(context);
		server.start();
	}

	public void stop() throws Exception {
		// Stopping before start, or twice, is harmless.
		if (server != null)
			server.stop();
	}

	/** @return whether the file held from */
	public static boolean replace(File f, String from, String to) throws Exception {
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// The file is always rewritten, unchanged when from is absent; the result is read from the
		// old text.
		Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
		return s.contains(from);
	}

	public static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	/** @return the status, then a newline, then the body */
	public static String call(String method, String url, String... form) throws Exception {
		// form holds name/value pairs, so an odd count fails at form[i + 1]. Only values are
		// URL-encoded; names are sent as given.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				if (body.length() > 0)
					body.append('&');
				body.append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// For a status of 400 or more the body is on the error stream. That stream can be null
		// when there is no body, which leaves the body empty.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			if (in != null)
				in.transferTo(bytes);
		}
		return status + "\n" + bytes.toString("UTF-8");
	}

	/** Waits up to 30 s for the file to appear. */
	public static File waitFor(File f) throws InterruptedException {
		// 300 turns of 100 ms give 30 s. The file comes back whether or not it appeared, so
		// callers must check it.
		for (int i = 0; i < 300 && !f.isFile(); i++)
			Thread.sleep(100);
		return f;
	}
}
