/*
 * Notifies the client URL of each queued file by posting only the file's absolute path as the "id"
 * field. On a 200 reply the entry is dropped from the queue, but the file is not deleted from
 * disk.
 */
package it.jrc.dispatcher;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalQ extends Q {

	private Logger logger = null;

	public LocalQ(String qName, String dir, String url, String forward) {
		super(qName, dir, url, forward);
		logger = LogManager.getLogger("it.jrc.dispatcher.LocalQ." + qName);
	}

	/**
	 * Uses the same client lock as the other queue types, so the shared params map is not refilled
	 * during a post.
	 */
	private int doPost(String id) {
		int nStatus;
		synchronized (http) {
			params.clear();
			params.put("id", id);
			nStatus = http.Post(clientUrl, params, "LocalQHandler");
			if (nStatus != 200)
				logger.warn("Unable to contact " + clientUrl + " for " + id + ". status:" + nStatus);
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
				int nStatus = doPost(f.getAbsolutePath());
				if (nStatus == 200) {
					logger.info("sent " + f.getAbsolutePath() + " to " + clientUrl);
					// Only the in-memory entry is removed; the file stays in the queue directory.
					dq();
					bSuccess = true;
					delayReset();
				} else
					checkError(f);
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
