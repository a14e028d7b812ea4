package it.jrc.extract.service;

import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.rss.RSSItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class GeoMatch {

	private static final Logger LOGGER = LogManager.getLogger(GeoMatch.class);

	public GeoMatch(String geomatcherpath) {
		LOGGER.info("GeoMatch(" + geomatcherpath + ")");
		// Initialised once here; every process call reuses the same matcher.
		_prss = new GeocodeMatcher().init(geomatcherpath, null);
	}

	private ProcessRSS _prss = null;

	/**
	 * Runs the geocode matcher on the text of the item.
	 * 
	 * @param rssi
	 *            the RSSItem we deal with
	 * @param withtitle
	 *            presently not used
	 */
	public void process(RSSItem rssi, boolean withtitle) {
		// The matcher reads the description, so the item text is copied into it first, overwriting
		// any old value.
		rssi.setDescription(rssi.getText());

		_prss.runForRSSMixed(rssi);
	}

}
