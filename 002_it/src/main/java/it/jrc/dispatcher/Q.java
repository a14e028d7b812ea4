/*
 * Base for a disk-backed outbound queue that runs as its own thread. send writes each message into
 * a per-queue directory and appends the file to an in-memory list. run takes files from the head
 * and hands each one to the subclass's reSend until one fails. The list is guarded by its own
 * monitor, which also wakes the thread when a file arrives or end is called. After a failed pass
 * the thread waits a growing number of minutes before retrying, and a file that keeps failing is
 * moved to the tail. init must run before start and before any send, because it replaces the list.
 */
package it.jrc.dispatcher;

import it.jrc.emmutils.FileComparator;
import it.jrc.emmutils.FileExtFilter;
import it.jrc.emmutils.HTTP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Q extends Thread {

	private Logger logger = null;

	protected Vector<File> theQ;
	protected String qDir;
	protected String clientUrl;
	protected HTTP http;
	protected HashMap<String, Object> params;
	protected ArrayList<String> qForward;

	protected int failCount = 0;
	protected File errorFile = null;
	protected int errorCount = 0;

	private String qName;
	protected boolean bRunning = true;

	/**
	 * Backoff in minutes, indexed by nDelay. The first failed pass waits 1 minute and the tenth
	 * waits 16; the eleventh wraps to index 0 and retries at once.
	 */
	protected static final int[] delay = { 0, 1, 1, 2, 2, 4, 4, 8, 8, 16, 16 };
	protected Object semaphore = new Object();
	/**
	 * Shared by all queues through the static synchronized suffix, so files written in the same
	 * millisecond get different names unless 1000 names are made within it.
	 */
	protected static int seed = 0;
	protected int nDelay = 0;
	private SimpleDateFormat df = new SimpleDateFormat("HHmmss.SSS");

	private int nWarningSize = 10000;
	private int nWarn = 0;

	private QAlert alert;

	public Q() {

	}

	public Q(String qName, String qDir, String url, String forward) {
		super(qName);
		logger = LogManager.getLogger("it.jrc.dispatcher.Q." + qName);
		this.qName = qName;
		// Each queue gets its own subdirectory, named after the queue, under the given directory;
		// it is created if missing.
		this.qDir = qDir + "/" + this.qName;
		File dir = new File(this.qDir);
		if (!dir.exists())
			dir.mkdirs();
		this.clientUrl = url;
		http = new HTTP();
		params = new HashMap<String, Object>();
		theQ = new Vector<File>();
		// The forward list is split on commas and trimmed, so "a, b" gives "a" and "b". A null or
		// empty value leaves the queue open to every origin.
		if (forward != null && !forward.isEmpty()) {
			qForward = new ArrayList<String>();
			String[] origins = forward.split(",");
			for (int j = 0; j < origins.length; j++) {
				qForward.add(origins[j].trim());
			}
		}
	}

	public String name() {
		return qName;
	}

	public String url() {
		return clientUrl;
	}

	/**
	 * When a forward list is set, only an exact match of a non-null origin passes: origin "b"
	 * passes "a, b", but "B" does not.
	 */
	public boolean allows(String origin) {
		if (qForward == null) // no restrictions !!!
			return true;
		if (origin == null)
			return false;
		if (qForward.contains(origin))
			return true;
		return false;
	}

	public abstract int send(String qId, String xml);

	protected abstract boolean reSend(File f);

	public int init() {
		// Only files ending in .q.xml are reloaded, ordered by the comparator configured with
		// "date". The list is replaced, so anything queued before this call is dropped from
		// memory.
		File[] files = new File(qDir).listFiles(new FileExtFilter(".q.xml"));
		logger.info(files.length + " files in output q ");
		Arrays.sort(files, new FileComparator("date"));
		theQ = new Vector<File>(files.length);
		for (int i = 0; i < files.length; i++) {
			theQ.add(files[i]);
		}
		return theQ.size();
	}

	private static synchronized String suffix() {
		// Returns 1 to 999 and then 0, then repeats.
		seed++;
		if (seed > 999)
			seed = 0;
		return Integer.toString(seed);
	}

	public void setAlert(int nWarningSize, QAlert alert) {
		this.nWarningSize = nWarningSize;
		this.alert = alert;
	}

	protected File getNext() {
		// Blocks until a file is queued or end is called. The head is returned but not removed, so
		// the same File object comes back on every retry until dq is called.
		synchronized (theQ) {
			while (theQ.size() == 0 && bRunning == true)
				try {
					theQ.wait();
				} catch (InterruptedException e) {
				}
			if (bRunning == true)
				return theQ.get(0);
			else
				return null;
		}
	}

	protected void delayReset() {
		nDelay = 0;
	}

	protected void delayIncrement() {
		nDelay++;
		if (nDelay == delay.length)
			nDelay = 0;
	}

	protected File write(String qId, String xml) {
		File f = null;
		try {
			long now = new Date().getTime();
			// For id "abc" at 14:03:07.250 with counter 42 the file is "abc-140307.250.42.q.xml".
			// Returning null here reaches q, which reports it as size -1.
			f = new File(qDir + "/" + qId + "-" + df.format(now) + "." + suffix() + ".q.xml");
			if (!isInQDir(f)) {
				logger.warn("could not write file for id " + qId + ": path is outside " + qDir);
				return null;
			}
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), "utf-8");
			out.write(xml);

			out.flush();
			out.close();

		} catch (Exception e) {
			logger.warn("could not write file " + f.getAbsolutePath(), e);
			return null;
		}
		return f;
	}

	private boolean isInQDir(File f) throws IOException {
		String base = new File(qDir).getCanonicalPath() + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	protected int q(File f) {
		// Starts at -1 so a null file reports -1, which Dispatcher treats as a write error.
		int size = -1;
		if (f != null) {
			synchronized (theQ) {
				theQ.add(f);
				size = theQ.size();
				// nWarn counts enqueues since the last warning, not the current length. With
				// nWarningSize 100, the 101st add logs and alerts with the size and restarts the
				// count.
				nWarn++;
				if (nWarningSize > 0 && nWarn > nWarningSize) {
					logger.error(qName + " q size is now " + size);
					if (alert != null)
						alert.qSize(qName, size);
					nWarn = 0;
				}
				theQ.notify();
			}
		}
		return size;
	}

	/**
	 * Removes the head, which is the file getNext last returned.
	 */
	protected File dq() {
		File f;
		synchronized (theQ) {
			f = theQ.remove(0);
		}
		return f;
	}

	/**
	 * Relies on getNext returning the same File object each time, so an identity comparison can
	 * spot repeated failures of one file. Failures are counted only while failCount is zero. On
	 * the eleventh consecutive failure of the same file, it is taken from the head and appended to
	 * the tail, so the files behind it go first.
	 */
	protected void checkError(File f) {
		if (failCount == 0) {
			if (f != errorFile) {
				errorFile = f;
				errorCount = 1;
			} else {
				errorCount++;
				if (errorCount > 10) {
					logger.warn("re-queueing " + f.getAbsolutePath()
							+ " as we don't seem to be able to send it (size??)..");
					dq();
					q(f);
					errorFile = null;
				}
			}
		}
	}

	public void run() {
		while (bRunning == true) {
			// Each successful reSend leads straight to the next file. A false return ends the
			// pass, and so does a null from getNext after end.
			while (reSend(getNext()) == true) {
			}// repeat until false is returned
			if (bRunning == true) {
				// The delay grows only while files remain queued; an empty queue resets it.
				if (theQ.size() > 0)
					delayIncrement();
				else
					delayReset();
				try {
					int pause = delay[nDelay];
					logger.info("backing off.. " + pause + " minutes");
					if (pause > 0) {
						synchronized (semaphore) {
							// The wait can be cut short by end, which notifies this monitor.
							semaphore.wait(delay[nDelay] * 60 * 1000);
						}
					}
				} catch (InterruptedException ie) {
					logger.debug(qName + " q backoff-wait interrupted");
				} catch (Exception e) {
					logger.error(qName + " error in run ", e);
				}
			}
		}
		logger.info(qName + " q terminating");
	}

	public void end() {
		// Clears the running flag and wakes both waits, so the thread promptly leaves getNext or
		// the backoff. A post already under way still completes first.
		bRunning = false;
		synchronized (theQ) {
			theQ.notify();
		}
		synchronized (semaphore) {
			semaphore.notify();
		}
	}
}
