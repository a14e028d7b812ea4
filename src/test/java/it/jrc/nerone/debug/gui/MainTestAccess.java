package it.jrc.nerone.debug.gui;

import it.jrc.rss.RSS;

/** Lets the web app test reach the debug tool's post (package access). */
public class MainTestAccess {
	/**
	 * A new Main, and with it its window, for each call.
	 */
	public RSS post(String url, String fileName, String guid) throws Exception {
		return new Main().postAFile(url, fileName, guid);
	}
}
