/*
 * Receives a queue's name and current length when that queue passes its configured threshold.
 */
package it.jrc.dispatcher;

public interface QAlert {
	/**
	 * Called both at startup and while files are being enqueued.
	 */
	public void qSize(String qName, int size);
}
