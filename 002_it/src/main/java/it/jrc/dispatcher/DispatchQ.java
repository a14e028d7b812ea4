/*
 * Sends each queued file's full XML text to the queue's client URL as the form fields "id" and
 * "xml". The base class thread supplies the files in order and backs off when a send fails. The id
 * that is posted is recovered from the file name that the base class write gave the file.
 */
package it.jrc.dispatcher;

import it.jrc.emmutils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DispatchQ extends Q {

	private Logger logger = null;

	public DispatchQ(String qName, String dir, String url, String forward) {
		super(qName, dir, url, forward);
		logger = LogManager.getLogger("it.jrc.dispatcher.DispatchQ." + qName);

	}

	/**
	 * Holds the lock on the shared HTTP client while the shared params map is cleared and filled,
	 * so no other post can change the map during this request. Only status 200 counts as
	 * delivered.
	 */
	private int doPost(String id, String xml) {
		int nStatus;
		synchronized (http) {
			params.clear();
			params.put("id", id);
			params.put("xml", xml);
			nStatus = http.Post(clientUrl, params, "DispatchQ");
			if (nStatus != 200)
				logger.warn("Unable to contact " + clientUrl + " for " + id + ". status:" + nStatus + " failCount:"
						+ failCount + " errorCount:" + errorCount);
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
					InputStreamReader in = new InputStreamReader(new FileInputStream(f), "utf-8");
					StringWriter s = new StringWriter(128 * 1024);
					Utils.copy(in, s);
					in = null;

					String qId;
					// Files are named id-HHmmss.SSS.N.q.xml, and the timestamp and counter contain
					// no dash, so the last dash marks the end of the id: "a-b-140307.250.42.q.xml"
					// gives "a-b". A name with no dash after position zero is used whole.
					int dash = f.getName().lastIndexOf("-");
					if (dash > 0)
						qId = f.getName().substring(0, dash);
					else
						qId = f.getName();

					int nStatus = doPost(qId, s.toString());
					// On 200, dq removes the head entry, which is f because getNext returned the
					// head without removing it. The file is deleted only after that.
					if (nStatus == 200) {
						logger.info("sent " + qId + " to " + clientUrl);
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
