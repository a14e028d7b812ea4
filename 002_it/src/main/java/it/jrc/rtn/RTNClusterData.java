package it.jrc.rtn;

import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;

/**
 * A news cluster read from one channel of a cluster file: the channel's title, description,
 * language, pubDate and guid (the cluster id), its "emm:type", "emm:georss" and "emm:event"
 * elements, and its items.
 */
public class RTNClusterData {

	protected RSS channel;
	protected RTNItem[] items;

	public RTNClusterData(RSS channel) {
		this.channel = channel;
		// Items are wrapped once here, so items added to the channel afterwards are not in items.
		items = new RTNItem[channel.getItems().size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new RTNItem(channel.getItems().get(i));
		}
	}

	public String getTitle() {
		return channel.getTitle();
	}

	public String getDescription() {
		return channel.getDescription();
	}

	public String getLanguage() {
		return channel.getLanguage();
	}

	public String getPubDate() {
		return channel.getPubDate();
	}

	public String getId() {
		return channel.getGuid();
	}

	public String getType() {
		SimpleElement type = channel.getElement("emm:type");
		// A channel without an emm:type element gives null.
		return type == null ? null : type.getValue();
	}

	public RTNItem[] getAllItems() {
		// The array itself is returned, so changes to it change this cluster.
		return items;
	}

	public ArrayList<SimpleElement> getGeo() {
		return channel.getElements("emm:georss");
	}

	public ArrayList<SimpleElement> getEvents() {
		return channel.getElements("emm:event");
	}
}
