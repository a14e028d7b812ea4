/*
 * STAND-IN for the Finder, the outside search server that NEROne.doGet?fromFinder=<guid> reads
 * items from (a server that is not part of this code base). It answers the form NEROne calls,
 * GET ?op=search&q=guid:<guid>, with an RSS holding the items of that guid, found in the RSS files
 * (*.xml) of a folder of sample items (init parameter itemsDir, relative to the web app root).
 * Declared in the web app's web.xml; NEROne's init parameter finderUrl points at it.
 */
package it.jrc.stubs;

import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Finder extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private File itemsDir;

	@Override
	public void init() throws ServletException {
		String dir = getInitParameter("itemsDir");
		itemsDir = new File(getServletContext().getRealPath(dir == null ? "/WEB-INF/finder" : dir));
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		String q = request.getParameter("q");
		if (!"search".equals(request.getParameter("op")) || q == null || !q.startsWith("guid:")) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "expected op=search&q=guid:<guid>");
			return;
		}
		String guid = q.substring("guid:".length());
		RSS answer = new RSS();
		answer.setTitle("Finder");
		File[] files = itemsDir.listFiles((d, n) -> n.endsWith(".xml"));
		if (files != null) {
			for (File f : files) {
				try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), "utf-8")) {
					for (RSSItem item : new RSSParser().parse(in).getItems()) {
						if (guid.equals(item.getGuid()))
							answer.addItem(item);
					}
				} catch (Exception e) {
					log("could not read " + f, e);
				}
			}
		}
		response.setCharacterEncoding("UTF-8");
		response.setContentType("text/xml");
		answer.toXML(response.getWriter());
	}
}
