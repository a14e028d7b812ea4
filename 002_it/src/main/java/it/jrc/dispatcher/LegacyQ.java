/*
 * Delivers queued RSS files item by item, posting each item's fields as separate form parameters
 * to the client URL instead of sending the raw XML. The base class thread supplies the files in
 * order. Each file is parsed, its items are posted one at a time, and the file is deleted only
 * when that ends with status 200. A configured list of field names can hold back the optional
 * fields.
 */
package it.jrc.dispatcher;

import it.jrc.rss.Enclosure;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LegacyQ extends Q {

	private Logger logger = null;

	/**
	 * Names of optional fields to leave out of each post, taken from the queue's ignore elements.
	 */
	private Vector exclude = null;
	private RSSParser rssParser = null;

	public LegacyQ(String qName, String dir, String url, Vector exclude) {
		super(qName, dir, url, null);
		this.exclude = exclude;
		logger = LogManager.getLogger("it.jrc.dispatcher.LegacyQ." + qName);
		rssParser = new RSSParser();
	}

	/**
	 * Wraps one item in a new single-item feed titled with the item's source and saves it as
	 * guid.q.xml in the queue directory. A guid that would resolve outside that directory is
	 * refused by returning null.
	 */
	@SuppressWarnings("unchecked")
	protected File write(RSSItem item) {
		File f = null;
		try {
			f = new File(qDir + "/" + item.getGuid() + ".q.xml");
			if (!isInQDir(f)) {
				logger.warn("could not write file for guid " + item.getGuid() + ": path is outside " + qDir);
				return null;
			}
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), "utf-8");
			RSS rss = new RSS();
			rss.setTitle(item.getSource());
			rss.addItem(item);
			rss.toXML(out);

			out.close();

		} catch (Exception e) {
			logger.warn("could not write file " + f.getAbsolutePath(), e);
		}
		return f;
	}

	/**
	 * Compares canonical paths, so ".." segments or links in the guid cannot place the file
	 * elsewhere. The trailing separator stops a sibling directory such as "/data/q2" from matching
	 * the base "/data/q".
	 */
	private boolean isInQDir(File f) throws IOException {
		String base = new File(qDir).getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	@SuppressWarnings("rawtypes")
	public int doPost(File f) {
		int nStatus = 200;
		try {
			InputStreamReader in = new InputStreamReader(new FileInputStream(f), "utf-8");
			RSS rss = rssParser.parse(in);
			Vector items = rss.getItems();
			int nSent = 0;
			// The loop stops at the first status other than 200, or once end has cleared bRunning,
			// leaving the remaining items unsent. The whole file then stays queued and is posted
			// again from its first item on the next attempt.
			for (int i = 0, ni = items.size(); i < ni && nStatus == 200 && bRunning == true; i++) {
				RSSItem item = (RSSItem) items.get(i);
				// The shared params map is cleared and refilled under the client lock for each
				// item, so no field from a previous item carries over.
				synchronized (http) {
					params.clear();
					params.put("guid", item.getGuid());
					params.put("date", item.getPubDate());
					params.put("URL", item.getLink());
					params.put("feedname", item.getSource());
					params.put("title", item.getTitle());
					params.put("lang", item.getLanguage());
					params.put("descr", item.getDescription());
					params.put("body", item.getText());
					// The core fields above are always posted. The fields below are left out when
					// they are named in the exclude list, and most of them are also left out when
					// the item has no value.
					if (!exclude.contains("alert"))
						params.put("alert", item.getCategories());
					if (!exclude.contains("content-type"))
						params.put("content-type", item.getContentType());
					if (!exclude.contains("html") && item.getHTML() != null)
						params.put("html", item.getHTML());
					if (!exclude.contains("sourceUrl") && item.getSourceUrl() != null)
						params.put("sourceUrl", item.getSourceUrl());
					if (!exclude.contains("sourceCountry") && item.getSourceCountry() != null)
						params.put("sourceCountry", item.getSourceCountry());
					if (!exclude.contains("sourceRank") && item.getSourceRank() != null)
						params.put("sourceRank", item.getSourceRank());
					if (!exclude.contains("enclosure") && item.getEnclosures().size() > 0) {
						String url = null;
						String text = null;
						String width = null;
						String height = null;
						String type = null;
						for (int j = 0; j < item.getEnclosures().size(); j++) {
							Enclosure e = null;
							e = (Enclosure) item.getEnclosures().get(j);
							url = e.getUrl();
							text = e.getText();
							// Missing enclosure attributes are posted as empty strings rather than
							// left out.
							if (text == null)
								text = "";
							width = e.getWidth();
							if (width == null)
								width = "";
							height = e.getHeight();
							if (height == null)
								height = "";
							type = e.getType();
							if (type == null)
								type = "";
						}
						params.put("enclosureUrl", url);
						params.put("enclosureText", text);
						params.put("enclosureWidth", width);
						params.put("enclosureHeight", height);
						params.put("enclosureType", type);
					}
					nStatus = http.Post(clientUrl, params, "LegacyQ");
					if (nStatus != 200)
						logger.warn("Unable to contact " + clientUrl + " for " + item.getGuid() + ". status:" + nStatus);
					else {
						logger.info("sent " + item.getGuid() + " to " + clientUrl);
						nSent++;
					}

				}
			}// for
			// The file counts as sent and is deleted only if every item got through; otherwise it
			// stays queued.
			if (nStatus == 200 && nSent < items.size())
				nStatus = -1;

		} catch (Exception e) {
			logger.warn("error parsing rss:", e);
		}
		return nStatus;
	}

	@Override
	protected boolean reSend(File f) {
		boolean bSuccess = false;
		if (f == null) {
			logger.info("reSend: aborting, got null");
		} else {
			if (f.exists()) {
				try {
					// A status of -1, meaning that not every item got through, takes the same
					// failure path as an HTTP error.
					int nStatus = doPost(f);
					if (nStatus == 200) {
						logger.info("sent " + f.getAbsolutePath() + " to " + clientUrl);
						dq();
						f.delete();
						bSuccess = true;
						delayReset();
					} else
						checkError(f);

				} catch (Exception e) {
					logger.warn("could not resend " + f.getAbsolutePath(), e);
				}
			} else {
				logger.error("could not resend: " + f.getAbsolutePath() + " no longer exists!!!");
				dq();// remove
				bSuccess = true;
			}
		}
		return bSuccess;
	}

	public int send(String qId, String xml) {
		File f = write(qId, xml);
		return q(f);
	}

}
