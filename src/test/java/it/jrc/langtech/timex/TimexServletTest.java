/*
 * Starts the servlet against a temporary web app, posts the RSS feed and waits for the tagged
 * result to appear in a queue folder. ServletConfig, ServletContext and the request are dynamic
 * proxies answering from maps, keyed by method name plus a single String argument when there is
 * one; the response proxy only records setStatus. Resource paths are mapped onto the project's
 * resource root, and all other paths onto the temporary web app. The result arrives after doPost
 * returns, so the test polls for up to about ten seconds and calls destroy in a finally block.
 */
package it.jrc.langtech.timex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.langtech.timex.web.TimexServlet;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The TimexServlet with the init parameters of web.xml: a POST of an RSS document is queued, tagged
 * by a worker and handed to the Dispatcher, whose queue keeps it (the queue's url answers nothing
 * here) in Qs/<queue>/.
 */
public class TimexServletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The JVM default zone from before this class ran, put back by restoreZone.
	 */
	private static TimeZone zone;

	/** the values are computed in the default time zone (the code moves dates to GMT by its offset) */
	@BeforeClass
	public static void utc() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@AfterClass
	public static void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			// For example, getInitParameter("Qs") looks up getInitParameter:Qs, while a call
			// without arguments, such as getServletContext, uses the bare name.
			String key = m.getName() + (args != null && args.length == 1 && args[0] instanceof String ? ":" + args[0] : "");
			if (answers.containsKey(key))
				return answers.get(key);
			if (m.getName().equals("getRealPath"))
				return ((java.util.function.Function<String, String>) answers.get("getRealPath")).apply((String) args[0]);
			return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
		});
	}

	@Test
	public void postedRssComesOutTagged() throws Exception {
		File webapp = tmp.newFolder("webapp");
		new File(webapp, "service").mkdirs();
		// A single queue, named next, so the tagged feed can only land in Qs/next.
		Files.write(new File(webapp, "service/queues.xml").toPath(), ("<queues><queue name=\"next\" type=\"rss\" "
				+ "url=\"http://localhost:9/NEROne/receiver\"/></queues>").getBytes(StandardCharsets.UTF_8));
		String resources = new File(TimexJobsTest.RES).getAbsolutePath();

		Map<String, Object> context = new HashMap<String, Object>();
		// Cuts the timex_resources prefix, so /WEB-INF/resources/timex_resources/en becomes the
		// resource root plus /en; any path under /WEB-INF/resources/ is expected to carry that
		// longer prefix.
		java.util.function.Function<String, String> realPath = path -> path.startsWith("/WEB-INF/resources/")
				? resources + path.substring("/WEB-INF/resources/timex_resources".length())
				: new File(webapp, path).getPath();
		context.put("getRealPath", realPath);
		ServletContext sc = proxy(ServletContext.class, context);
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("getServletContext", sc);
		config.put("getInitParameter:jobQ", "/service/jobs/");
		config.put("getInitParameter:qDef", "/service/queues.xml");
		config.put("getInitParameter:Qs", "/service/Qs/");
		// One worker thread.
		config.put("getInitParameter:threadNum", "1");
		config.put("getInitParameter:timex_resources", "/WEB-INF/resources/timex_resources");
		config.put("getServletName", "TimexServlet");

		TimexServlet servlet = new TimexServlet();
		servlet.init(proxy(ServletConfig.class, config));
		try {
			Map<String, Object> request = new HashMap<String, Object>();
			request.put("getParameter:id", "job-1");
			request.put("getParameter:xml", TimexJobsTest.RSS);
			// An array, so that the lambda can store the status it receives.
			int[] status = new int[1];
			HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { HttpServletResponse.class }, (p, m, args) -> {
						if (m.getName().equals("setStatus"))
							status[0] = (Integer) args[0];
						return null;
					});
			servlet.doPost(proxy(HttpServletRequest.class, request), response);
			// 200 comes back from doPost before the tagged feed reaches the queue.
			assertEquals(200, status[0]);

			File queue = new File(webapp, "service/Qs/next");
			String sent = null;
			// Up to 100 polls, 100 ms apart; the first file found is taken.
			for (int i = 0; i < 100 && sent == null; i++) {
				File[] files = queue.listFiles();
				if (files != null && files.length > 0)
					sent = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
				else
					Thread.sleep(100);
			}
			assertTrue("nothing reached the queue", sent != null);
			assertTrue(sent, sent.contains("<emm:timex type=\"period\" bound1=\"2015-03-16\" bound2=\"2015-03-19\""));
			assertTrue(sent.contains("value=\"2015-03-12\">12 March 2015</emm:timex>"));
		} finally {
			// Runs even when an assertion fails, so the servlet is shut down before the next test.
			servlet.destroy();
		}
	}
}
