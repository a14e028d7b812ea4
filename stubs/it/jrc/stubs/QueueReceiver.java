/*
 * STAND-IN for the next stage of the news pipeline (a server that is not part of this code base):
 * it accepts what the Dispatcher's queues post (form fields "id" and "xml", or LocalQ's "id"
 * holding a path) and keeps each received document as <receivedDir>/<id>.xml, where a user can
 * read it. GET lists the received ids; GET ?id=<id> returns one document.
 * Declared in the web app's web.xml (init parameter receivedDir).
 */
package it.jrc.stubs;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QueueReceiver extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private File receivedDir;

	@Override
	public void init() throws ServletException {
		String dir = getInitParameter("receivedDir");
		receivedDir = new File(dir == null ? "received" : dir);
		receivedDir.mkdirs();
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		String id = request.getParameter("id");
		if (id == null || id.isEmpty()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no id");
			return;
		}
		String xml = request.getParameter("xml");
		String name = new File(id).getName();
		Files.write(new File(receivedDir, name.endsWith(".xml") ? name : name + ".xml").toPath(),
				(xml == null ? id : xml).getBytes(StandardCharsets.UTF_8));
		response.setContentType("text/plain");
		response.getWriter().print("OK " + name);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setCharacterEncoding("UTF-8");
		String id = request.getParameter("id");
		PrintWriter out = response.getWriter();
		if (id == null) {
			response.setContentType("text/plain");
			String[] names = receivedDir.list();
			if (names != null)
				for (String n : names)
					out.println(n);
			return;
		}
		File f = new File(receivedDir, new File(id).getName());
		if (!f.isFile())
			f = new File(receivedDir, new File(id).getName() + ".xml");
		if (!f.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("text/xml");
		out.print(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}
}
