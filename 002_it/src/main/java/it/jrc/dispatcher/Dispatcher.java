/*
 * Builds a set of outbound queues from an XML configuration file, starts one sending thread per
 * queue, and hands incoming messages out to them. initQs must run before any send, getter or
 * destroy, because it creates the list and the name map that they read. Broadcast sends go to
 * every queue in configuration order. RSS sends skip queues whose forward list does not contain
 * the item's origin, and named sends target a single queue. destroy stops each thread and waits
 * for it to finish.
 */
package it.jrc.dispatcher;

import it.jrc.emmutils.Utils;
import it.jrc.rss.RSS;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Dispatcher {

	private Logger logger = LogManager.getLogger("it.jrc.dispatcher.QHandler");

	private ArrayList<Q> Qs;
	private HashMap<String, Q> QbyName;

	private QAlert alert = null;
	private int nHigh;

	/**
	 * Must be called before initQs to take effect, because initializeQ passes these values to each
	 * queue as it is created. An nHigh of zero or less turns off the per-queue enqueue warning.
	 */
	public void setQAlert(int nHigh, QAlert alert) {
		this.alert = alert;
		this.nHigh = nHigh;
	}

	/**
	 * The alert is set before init so the backlog found at startup can be checked against nHigh:
	 * with nHigh 100 and 150 files already on disk, the alert hears of 150 at once. The thread is
	 * started last, after the queue holds its files.
	 */
	private void initializeQ(Q q) {
		q.setAlert(nHigh, alert);
		int size = q.init();
		if (alert != null && size > nHigh)
			alert.qSize(q.name(), size);
		q.start();

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Vector<Q> initQs(String qFile, String dir) throws Exception {
		Qs = new ArrayList<Q>();
		QbyName = new HashMap<String, Q>();
		DocumentBuilder builder;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringElementContentWhitespace(true);
		// no external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder = factory.newDocumentBuilder();

		Document doc = null;
		doc = builder.parse(qFile);
		// Queue elements are found at any depth in the document and are handled in document order.
		NodeList nlQs = doc.getElementsByTagName("queue");

		for (int i = 0; i < nlQs.getLength(); i++) {
			Element queue = (Element) nlQs.item(i);
			String qName = queue.getAttribute("name");
			logger.info("q name = " + qName);

			String type = queue.getAttribute("type");
			logger.info("q type = " + type);

			String qUrl = queue.getAttribute("url");
			logger.info("q url = " + qUrl);

			String qDir = queue.getAttribute("dir");
			logger.info("q dir = " + qDir);

			// is there a forward list?

			String qForward = queue.getAttribute("forward");
			logger.info("q forward = " + qForward);

			// any fields to ignore?

			NodeList nlIgnore = queue.getElementsByTagName("ignore");
			// Text of each nested ignore element. Only legacy queues use this list, to leave out
			// optional fields.
			Vector exclude = new Vector();
			for (int j = 0; j < nlIgnore.getLength(); j++) {
				String field = Utils.getNodeValue(nlIgnore.item(j));
				logger.info("ignore " + field);
				exclude.add(field);
			}

			Q q;

			// An empty or "rss" type makes a DispatchQ and "legacy" makes a LegacyQ, both under
			// the shared dir. Only "local" uses the dir attribute, and it falls back to the shared
			// dir when the attribute is empty. Any other type is skipped without a log line.
			// Legacy queues get no forward list, so they accept every origin.
			if (type.equals("") || type.equals("rss")) {
				logger.info("adding dispatch q: " + qName);
				q = new DispatchQ(qName, dir, qUrl, qForward);
				initializeQ(q);
				Qs.add(q);
				// A repeated name replaces the earlier entry in the map, but both queues stay in
				// the list and both still receive broadcast sends.
				QbyName.put(qName, q);
			} else if (type.equals("local")) {
				if (qDir.equals(""))
					qDir = dir;

				logger.info("adding local q: " + qName + " at " + qDir);
				q = new LocalQ(qName, qDir, qUrl, qForward);
				initializeQ(q);
				Qs.add(q);
				QbyName.put(qName, q);
			} else if (type.equals("legacy")) {
				logger.info("adding legacy q: " + qName);
				q = new LegacyQ(qName, dir, qUrl, exclude);
				initializeQ(q);
				Qs.add(q);
				QbyName.put(qName, q);
			}

		}

		return new Vector<Q>(Qs);
	}

	public Set<String> getQNames() {
		// Returns the map's live key view, not a copy.
		return QbyName.keySet();
	}

	public ArrayList<Q> getQs() {
		return Qs;
	}

	public Q getQbyName(String name) {
		return QbyName.get(name);
	}

	public void send(String qId, String xml) throws Exception {
		// Queues are tried in order and the first write failure throws. Queues earlier in the list
		// keep the message, while later ones never see it. No origin check is made here.
		for (int i = 0; i < Qs.size(); i++) {
			Q q = Qs.get(i);
			if (q.send(qId, xml) < 0)
				throw new Exception("Q cacheing error: could not write file to disk");
		}

	}

	public void send(RSS rss) throws Exception {
		// The RSS guid becomes the queue id. The emm:origin value, when present, is matched
		// against each queue's forward list; with no origin, only unrestricted queues accept the
		// item.
		String qId = rss.getGuid();
		String xml = rss.toString();
		SimpleElement oe = rss.getElement("emm:origin");
		String origin = null;
		if (oe != null)
			origin = oe.getValue();
		for (int i = 0; i < Qs.size(); i++) {
			Q q = Qs.get(i);
			if (q.allows(origin)) {
				if (q.send(qId, xml) < 0)
					throw new Exception("Q cacheing error: could not write file to disk");
			} else {
				logger.debug("{} does not forward {}", q.getName(), origin);
			}
		}

	}

	public void send(String qName, String qId, String xml) throws Exception {
		Q q = QbyName.get(qName);
		if (q != null) {
			if (q.send(qId, xml) < 0)
				throw new Exception("Q cacheing error: could not write file to disk");
		} else
			logger.warn("Q " + qName + " does not exist");
	}

	public void send(Q q, String qId, String xml) throws Exception {
		if (q != null) {
			if (q.send(qId, xml) < 0)
				throw new Exception("Q " + q.getName() + " cacheing error: could not write file to disk ");
		} else
			logger.warn("Q {} does not exist", (Object) null);
	}

	public void send(Q q, RSS rss) throws Exception {
		String qId = rss.getGuid();
		String xml = rss.toString();
		SimpleElement oe = rss.getElement("emm:origin");
		String origin = null;
		if (oe != null)
			origin = oe.getValue();
		if (q != null) {
			if (q.allows(origin)) {
				if (q.send(qId, xml) < 0)
					throw new Exception("Q " + q.getName() + " cacheing error: could not write file to disk ");
			} else
				logger.debug("{} does not forward {}", q.getName(), origin);
		} else
			logger.warn("Q {} does not exist", (Object) null);
	}

	public void destroy() {
		// Each queue is told to stop and is joined before the next one, so shutdown waits for any
		// post already in progress. An interrupted join is ignored and the loop moves on.
		for (int i = 0; i < Qs.size(); i++) {
			Q q = Qs.get(i);
			q.end();
			try {
				q.join();
			} catch (Exception e) {
			}
		}
	}

}
