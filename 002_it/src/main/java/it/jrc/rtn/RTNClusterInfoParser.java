package it.jrc.rtn;

import it.jrc.rss.RSS;
import it.jrc.rss.RSSParser;

import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads a cluster file: an RSS document with one channel per cluster, whose items are the
 * cluster's news items.
 */
public class RTNClusterInfoParser {

	private ChannelParser parser = new ChannelParser();

	public RTNClusterInfoParser() {
	}

	public RTNClusterInfo[] parse(Reader r) throws Exception {
		// A new list for each call keeps results of an earlier parse out. Because the parser is
		// shared, calls must not overlap.
		parser.clusters = new ArrayList<RTNClusterInfo>();
		parser.parse(r);
		return parser.clusters.toArray(new RTNClusterInfo[parser.clusters.size()]);
	}

	/** An RSS parser that closes a cluster at the end of each channel. */
	private static class ChannelParser extends RSSParser {

		private ArrayList<RTNClusterInfo> clusters;

		@Override
		public void endElement(String uri, String name, String qName) {
			// The superclass runs first, so the channel's last element is stored before the
			// cluster is built.
			super.endElement(uri, name, qName);
			if (qName.equals("channel")) {
				clusters.add(new RTNClusterInfo(rss));
				// A new RSS lets the next channel start on its own, without the items of this one.
				rss = new RSS();
			}
		}
	}
}
