/*
 * Holds one RSS 2.0 channel (title, link, description, language, guid, publication date, category
 * and other channel elements, namespace prefixes and a vector of items) and writes it as XML.
 * Output is always header, then items, then footer; the three toXML variants differ only in how
 * items are written. The publication date is kept as a string in the df format, with a parsed Date
 * cached beside it and re-derived from the string in getDate.
 */
package it.jrc.rss;

import it.jrc.emmutils.Utils;

import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RSS {
	private Vector<RSSItem> items;
	private Vector<String> channelCategories;
	private String channelTitle;
	private String channelDescription;
	private String channelPubDate;
	private String channelLanguage;
	private String channelGuid;
	private String channelLink;

	private HashMap<String, String> namespace;
	private ArrayList<SimpleElement> categoryElements;
	// channel level
	private ArrayList<SimpleElement> elements;

	private Date date;

	/**
	 * Format of every stored channelPubDate, with English day and month names; tried first in
	 * setPubDate.
	 */
	private SimpleDateFormat df = new SimpleDateFormat(
		"EEE, dd MMM yyyy HH:mm:ss z", new Locale("en"));
	/**
	 * Day-only format, the last one setPubDate tries.
	 */
	private SimpleDateFormat legacydf = new SimpleDateFormat("yyyyMMdd",
		new Locale("en"));
	/**
	 * Tried second in setPubDate, after df.
	 */
	private SimpleDateFormat dc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ",
		new Locale("en"));

	private static Logger logger = LogManager.getLogger("it.jrc.rss.RSS");

	public RSS() {
		items = new Vector<RSSItem>();
		date = new Date();
		channelPubDate = df.format(date);
		channelCategories = new Vector<String>();
		categoryElements = new ArrayList<SimpleElement>();
		namespace = new HashMap<String, String>();

		// These two prefixes are always present and are written as xmlns attributes on the rss
		// element.
		addNamespace("emm", "http://emm.jrc.it");
		addNamespace("iso", "http://www.iso.org/3166");
	}

	public void addItem(RSSItem item) {
		items.add(item);
	}

	/**
	 * Keeps items newest first: the new item goes before the first one whose date is not later
	 * than its own. Example with dates 10, 8, 5: a new item dated 8 lands at index 1, ahead of the
	 * equal one; one dated 3 is appended.
	 */
	public void insertByDate(RSSItem item) {
		int nItems = items.size();
		int i;
		for (i = 0; i < nItems; ++i) {
			if (!item.getDate().before(items.get(i).getDate()))
				break;
		}
		if (i < nItems)
			items.add(i, item);
		else
			items.add(item);
	}

	/**
	 * The caller's guids collection is read and updated, so sharing it across calls filters
	 * duplicates over all of them; a known guid leaves both the collection and the items
	 * unchanged.
	 */
	public void insertByDateUnique(Collection<String> guids, RSSItem item) {
		String guid = item.getGuid();
		if (guids.contains(guid))
			return;
		guids.add(guid);

		int nItems = items.size();
		int i;
		for (i = 0; i < nItems; ++i) {
			if (!item.getDate().before(items.get(i).getDate()))
				break;
		}
		if (i < nItems)
			items.add(i, item);
		else
			items.add(item);
	}

	public void setItems(Vector<RSSItem> v) {
		// The vector is stored as given, so later changes by the caller show up here.
		items = v;
	}

	public void setTitle(String s) {
		channelTitle = s;
	}

	public void setLink(String s) {
		channelLink = s;
	}

	public void setDescription(String s) {
		channelDescription = s;
	}

	public void setPubDate(String s) {
		Date theDate;
		boolean bParse = false;

		channelPubDate = s;
		// let's parse
		try {
			theDate = df.parse(s);
			bParse = true;
			date = theDate;
		} catch (Exception ingnore) {
			bParse = false;
		}
		if (!bParse) {
			try {
				theDate = dc.parse(s);
				bParse = true;
				date = theDate;
			} catch (Exception ignore) {
				bParse = false;
			}
		}
		// When all three parsers fail the error is logged and date keeps its earlier value, so
		// channelPubDate is rewritten from that value, not from s.
		if (!bParse) {
			try {
				theDate = legacydf.parse(s);
				date = theDate;
			} catch (Exception e) {
				logger.error("could not parse date " + s, e);
			}
		}
		// Normalises the stored string: a "yyyyMMdd" input comes out in the df format.
		channelPubDate = df.format(date);
	}

	public void setDate(Date d) {
		// Only the string changes; getDate reparses it, so the cached date catches up there.
		channelPubDate = df.format(d);
	}

	public void setLanguage(String s) {
		channelLanguage = s;
	}

	public void setGuid(String s) {
		channelGuid = s;
	}

	public void addCategory(String c) {
		addCategory(new SimpleElement("category", c));
	}

	public void addCategory(SimpleElement element) {
		categoryElements.add(element);
		// categoryElements is what gets written; channelCategories holds only their values, in the
		// same order.
		channelCategories.add(element.getValue());
	}

	public void addElement(SimpleElement element) {
		// Created on first use, so getElements returns null until something is added.
		if (elements == null)
			elements = new ArrayList<SimpleElement>();
	
		elements.add(element);
	}

	public void addNamespace(String prefix, String url) {
		namespace.put(prefix, url);
	}

	public String getTitle() {
		return channelTitle;
	}

	public String getLink() {
		return channelLink;
	}

	public String getDescription() {
		return channelDescription;
	}

	public String getLanguage() {
		return channelLanguage;
	}

	public String getPubDate() {
		return channelPubDate;
	}

	public String getGuid() {
		return channelGuid;
	}

	public Vector<String> getCategories() {
		return channelCategories;
	}

	public Vector<RSSItem> getItems() {
		return items;
	}

	public HashMap<String, String> getNamespace() {
		return namespace;
	}

	public ArrayList<SimpleElement> getCategoryElements() {
		return categoryElements;
	}

	public ArrayList<SimpleElement> getElements() {
		return elements;
	}

	/**
	 * Returns null when no element was ever added, and an empty list when none has this name.
	 */
	public ArrayList<SimpleElement> getElements(String name) {
		if (elements == null)
			return null;

		ArrayList<SimpleElement> list = new ArrayList<SimpleElement>();

		for (SimpleElement e: elements) {
			if (e.getName().equals(name))
				list.add(e);
		}
		return list;
	}

	public SimpleElement getElement(String name) {
		if (elements == null)
			return null;

		int i;
		// Finds the first element with this name, or null.
		for (i = 0; i < elements.size(); ++i) {
			if (elements.get(i).getName().equals(name))
				break;
		}
		if (i < elements.size())
			return elements.get(i);

		return null;
	}

	public void removeElement(SimpleElement elem) {
		if (elements != null)
			elements.remove(elem);
	}

	/**
	 * On a parse failure the last cached date is returned.
	 */
	public Date getDate() {
		try {
			Date theDate = df.parse(channelPubDate);
			date = theDate;
		} catch (Exception e) {
			logger.error("could not parse date " + channelPubDate);
		}
		return date;
	}

	public void writeHeader(Writer w) throws Exception {
		if (channelPubDate == null)
			channelPubDate = df.format(new Date());
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		w.write("<rss version=\"2.0\"");
		// HashMap order is unspecified, so prefix order may differ between runs.
		for (String ns: namespace.keySet())
			w.write(" xmlns:" + ns + "=\"" + namespace.get(ns) + "\"");
		w.write(">");

		w.write("<channel>");
		// The title is written unconditionally, the other fields only when set; language is the
		// one value not passed through encodeXML.
		w.write("<title>" + Utils.encodeXML(channelTitle) + "</title>");
		if (channelDescription != null)
			w.write("<description>" + Utils.encodeXML(channelDescription)
				+ "</description>");
		if (channelLanguage != null)
			w.write("<language>" + channelLanguage + "</language>");
		if (channelLink != null)
			w.write("<link>" + Utils.encodeXML(channelLink) + "</link>");
		if (channelGuid != null)
			w.write("<guid>" + Utils.encodeXML(channelGuid) + "</guid>");
		w.write("<pubDate>" + channelPubDate + "</pubDate>");
		for (SimpleElement e: categoryElements)
			e.toXML(w);

		// Channel elements come after the categories and before any item.
		if (elements != null)
			for (SimpleElement e: elements)
				e.toXML(w);
	}

	/**
	 * Closes channel and rss, so it must follow the last item written.
	 */
	public void writeFooter(Writer w) throws Exception {
		w.write("</channel>");
		w.write("</rss>");
	}

	public void toXML(Writer w) {
		try {
			writeHeader(w);

			for (RSSItem item: items) {
				item.toXML(w, true);
			}
			writeFooter(w);
		} catch (Exception e) {
			// Errors are logged and swallowed, so the writer may hold partial XML.
			logger.error("could not write rss", e);
		}
	}

	public void toXML(Writer w, Iterator<RSSItem> items) {
		try {
			writeHeader(w);
			while (items.hasNext())
				items.next().emmXML(w);
			writeFooter(w);
		} catch (Exception e) {
			logger.error("could not write rss", e);
		}
	}

	public void toXML(Writer w, boolean content) {
		try {
			writeHeader(w);

			for (RSSItem item: items) {
				item.toXML(w, content);
			}
			writeFooter(w);
		} catch (Exception e) {
			logger.error("could not write rss", e);
		}
	}

	@Override
	public String toString() {
		// The buffer starts at 128 KiB and grows as needed; a write failure yields whatever was
		// written before it.
		StringWriter sw = new StringWriter(128 * 1024);
		toXML(sw);
		return sw.toString();
	}
}
