package it.jrc.rtn;

import it.jrc.rss.RSS;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A news cluster whose items can also be looked up by guid.
 */
public class RTNClusterInfo extends RTNClusterData {

	private Map<String, RTNItem> itemMap = new LinkedHashMap<String, RTNItem>();

	public RTNClusterInfo(RSS channel) {
		super(channel);
		for (RTNItem item : items) {
			// A repeated guid keeps the later item, at the place where the first one stood in
			// iteration order.
			itemMap.put(item.getItem().getGuid(), item);
		}
	}

	public Map<String, RTNItem> getItems() {
		return itemMap;
	}
}
