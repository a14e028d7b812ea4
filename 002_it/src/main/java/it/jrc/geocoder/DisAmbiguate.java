package it.jrc.geocoder;

import it.jrc.matcher.MatchResult;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.Vector;

/**
 * Turns the places matched in one feed item into the geo elements to attach to it.
 */
public interface DisAmbiguate {

	/**
	 * res must be a GeocodeMatchResult when GeoDisAmbiguate is used, because that implementation
	 * casts it.
	 */
	public Vector<SimpleElement> disAmbiguateResult(MatchResult res, RSSItem item, String text);

}
