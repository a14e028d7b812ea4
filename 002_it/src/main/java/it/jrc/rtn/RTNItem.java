package it.jrc.rtn;

import it.jrc.rss.RSSItem;

/**
 * A news item of a cluster with its distance from the cluster (the item's "distance"
 * attribute).
 */
public class RTNItem {

	private RSSItem item;

	public RTNItem(RSSItem item) {
		this.item = item;
	}

	public RSSItem getItem() {
		return item;
	}

	/**
	 * @throws NumberFormatException when the item has no numeric distance
	 */
	public double getDistance() {
		// The value is parsed again on every call, not cached.
		return Double.parseDouble(item.getAttributeValue("distance"));
	}
}
