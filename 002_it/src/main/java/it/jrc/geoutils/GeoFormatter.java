/*
 * Turns geo-tagged news data (RTNClusterData or RTNClusterInfo arrays, or RSS items carrying
 * emm:georss elements) into GeoCluster objects grouped by location id, then renders them as xml
 * through a Template. Each build method first clears the previous state, makes one GeoCluster or
 * GeoEvent per geo element, and files it with addGeo into a PriorityQueue keyed by gid, collecting
 * distinct icons along the way. toXML copies the global parameters into the template and expands
 * one style per icon. It then sorts the queues by total size, largest first, expands a cluster
 * macro for each queue and up to 21 tour entries, writes the result, and clears the cluster and
 * tour macros. initTemplate must be called before toXML.
 */
package it.jrc.geoutils;

import it.jrc.emmutils.Template;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.rtn.RTNClusterData;
import it.jrc.rtn.RTNClusterInfo;
import it.jrc.rtn.RTNClusterInfoParser;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a base class for formatting clusters into xml
 */

public class GeoFormatter {

	private static Logger logger = LogManager.getLogger("it.jrc.geoformatter");


	/** The clusters */
	public Map<Long, PriorityQueue<GeoCluster>> clusters;


	/**
	 * Distinct icon strings in first-seen order, filled by addGeo and replaced by clearClusters;
	 * expandStyles emits one style per entry.
	 */
	private ArrayList<String> icons;

	/** The formatting template */
	public Template template;


	/**
	 * Persists across builds and is copied into the template at the start of toXML and again for
	 * every cluster in expandCluster.
	 */
	public HashMap<String, String> global = new HashMap<String, String>();


	public GeoFormatter() {
		clusters = new HashMap<Long, PriorityQueue<GeoCluster>>();
	}
	
	public GeoFormatter(String[] cols, String[] stats) {
		clusters = new HashMap<Long, PriorityQueue<GeoCluster>>();
	}

	/**
	 * Initializes the template used to output the xml.
	 * 
	 * @param temp 
	 */
	public void initTemplate(Template temp) {
		template = temp;	
	}

	/**
	 * Initializes the template used to output the xml.
	 * 
	 * @param path of the template file
	 */
	public void initTemplate(String path) throws Exception {
		template = new Template();
		template.parse(new File(path));
	}



	/**
	 * Sets a parameter on the template
	 * 
	 * @param name the name of the parameter
	 * @param value the value
	 */
	public void setTemplateParameter(String name, String value) {
		global.put(name, value);
	}

	/**
	 * Translates raw data from clustering information to clusters.
	 * All data to translate is contained within the class
	 * it behaves like a filter.
	 */
	public void buildGeoClusters(RTNClusterData [] input) {
		// Clearing first makes each build replace earlier results and creates the icons list that
		// addGeo needs.
		clearClusters();
		if (input.length > 0) {
			for (int loop = 0; loop < input.length; loop++) {
				if (input[loop] != null) {
					if (input[loop].getGeo() != null) {
						for (SimpleElement element : input[loop].getGeo()) {
							GeoResource geo = new GeoResource(element);
							// Each geo element yields its own GeoCluster, so a cluster tagged with
							// three places lands in three location queues.
							addGeo(createGeoCluster(input[loop], geo));
						}
					}
				} 
			}
		}
	}



	/**
	 * Translates raw data from clustering information to clusters.
	 * All data to translate is contained within the class
	 * it behaves like a filter.
	 */
	public void buildGeoClusters(RTNClusterInfo [] input) {
		clearClusters();
		if (input != null && input.length > 0) {
			for (int loop = 0; loop < input.length; loop++) {
				if (input[loop] != null) {
					if (input[loop].getGeo() != null) {
						for (SimpleElement element : input[loop].getGeo()) {
							GeoResource geo = new GeoResource(element);
							addGeo(createGeoCluster(input[loop], geo));
						}
					}
				} 
			}
		}
	}

	/**
	 * Translates RSS into clusters.
	 */
	public void buildGeoClusters(RSS input) {
		clearClusters();
		if (input.getItems() != null) {
			for (RSSItem item : input.getItems()) {
				// Only emm:georss children locate an item; the feed title is passed on as the
				// third argument.
				ArrayList<SimpleElement> geos = item.getElements("emm:georss");
				if (geos != null) {
					for (SimpleElement element : geos) {
						GeoResource geo = new GeoResource(element);
						addGeo(createGeoCluster(item, geo, input.getTitle()));
					}
				}
			}
		}
	}

	/**
	 * Clears the clusters
	 */
	public void clearClusters() {
		if (clusters != null) {
			clusters.clear();
		}
		// The clear above also empties a map that setClusters may have shared with its caller, so
		// the caller's map is emptied too.
		clusters = new HashMap<Long, PriorityQueue<GeoCluster>>();
		icons = new ArrayList<String>();
	}

	private int getTotalSize(PriorityQueue<GeoCluster> queue) {
		int retval = 0;

		for (GeoCluster cluster : queue) {
			retval += cluster.getSize();
		}
		return retval;
	}

	/**
	 * Adds geos to cluster lists 
	 */
	private void addGeo(GeoCluster cluster) {
		PriorityQueue<GeoCluster> found;
		found = clusters.get(cluster.getLatLon().gid);
		if (found  == null) {
			found = new PriorityQueue<GeoCluster>(5);
			clusters.put(cluster.getLatLon().gid, found);
		}
		// Removal uses GeoCluster equality, so an equal cluster already filed for this location is
		// replaced by the newer one rather than duplicated; the capacity of 5 is only an initial
		// size.
		if (found.contains(cluster)) {
			found.remove(cluster);
		}
		found.add(cluster);
		if (!icons.contains(cluster.getIcon())) {
			icons.add(cluster.getIcon());
		}
	}

	/**
	 * Expands the styles for this list 
	 */
	public void expandStyles(Template tplate, String lang) {
		// Clearing the style macro first stops styles from piling up across repeated toXML calls;
		// every style gets the same language and a fixed scale of 1.5.
		tplate.clearMacro("style");
		for (String icon : icons) {
			tplate.setParameter("icon",icon);
			tplate.setParameter("lang", lang);		
			tplate.setParameter("scale", Double.toString(1.5));
			tplate.expandMacro("style");
		}
	}

	/**
	 * outputs a certain cluster. 
	 */
	protected void expandCluster(PriorityQueue<GeoCluster> queue, Template tplate)
	throws IOException {
		// Apart from the head, PriorityQueue's iterator returns entries in no guaranteed order.
		Iterator<GeoCluster> iter = queue.iterator();
		// the head of the queue comes first

		if (iter.hasNext()) {
			GeoCluster cluster = iter.next();
			String clusid = Long.toString(cluster.getID());
			// With entry sizes 4, 2 and 1, qsize and getSize(queue) are both 7, while queue.size()
			// below is 3.
			int qsize = getTotalSize(queue);


			// Globals are written to the template field, not to tplate; toXML passes the same
			// object for both.
			for(String key:global.keySet()){
				template.setParameter(key, global.get(key));
			}

			// Reset for every cluster, so each cluster starts with an empty meta description.
			tplate.setParameter("clustermetadesc","");

			tplate.setParameter("clust",clusid);
			tplate.setParameter("clustertotalsize",Integer.toString(getSize(queue)));
			cluster.toXMLCluster(tplate, queue.size(), qsize);
			// Every entry after the head becomes an item expansion nested in the cluster, which is
			// expanded once all items are done.
			while (iter.hasNext()) {
				cluster = iter.next();
				cluster.toXML(tplate, "item");
				tplate.expandMacro("item");
			}

			tplate.expandMacro("cluster");
		}
		// The item macro is cleared so the next cluster's items start empty.
		template.clearMacro("item");
	}


	/**
	 * outputs a certain cluster. 
	 */
	protected void expandTour(PriorityQueue<GeoCluster> queue, Template tplate)
	throws IOException {
		// A tour entry uses only the head cluster's data plus the queue totals.
		Iterator<GeoCluster> iter = queue.iterator();
		// the head of the queue comes first
		if (iter.hasNext()) {
			GeoCluster cluster = iter.next();
			String clusid = Long.toString(cluster.getID());
			int qsize = getTotalSize(queue);
			tplate.setParameter("clust",clusid);
			tplate.setParameter("clustertotalsize",Integer.toString(getSize(queue)));
			cluster.toXMLCluster(tplate, queue.size(), qsize);
			tplate.expandMacro("tour");
		}

	}

	/**
	 * The language comes from the head of the first non-empty queue in HashMap order, so with
	 * mixed languages the pick is arbitrary; it falls back to "en".
	 */
	private String getLanguage() {
		String lang = null;
		Iterator<PriorityQueue<GeoCluster>> iter = clusters.values().iterator();
		while ((lang == null) && iter.hasNext()) {
			PriorityQueue<GeoCluster> queue = iter.next();
			if (queue.size() > 0) {
				lang = queue.peek().language;
			}
		}
		if (lang == null) {
			lang = "en";
		}
		return lang;
	}
	
	/**
	 * outputs the xml. 
	 * 
	 * @param writer a writer to put the xml to
	 */
	public void toXML(Writer writer)
	throws Exception {

		if (template != null) {
			// first reset them

			for(String key:global.keySet()){
				template.setParameter(key, global.get(key));	    
			}

			// With no clusters, the output holds only the template's base text and the global
			// parameters.
			if ((clusters != null) && (clusters.size() > 0)){
				expandStyles(template, this.getLanguage());	  
				// sort list
				Vector<PriorityQueue<GeoCluster>> list = new Vector<PriorityQueue<GeoCluster>>(clusters.size());
				for (PriorityQueue<GeoCluster> queue : clusters.values()) {
					addToList(queue, list);
				}
				for (PriorityQueue<GeoCluster> queue : list) {
					expandCluster(queue, template);
				}

				// add the biggest for the tour

				if (template.getMacroNames().contains("tour")) { // check if the template has a tour part
					// The break comes after the expansion at count 20, so at most the 21 largest
					// queues get tour entries.
					int count=0;
					for (PriorityQueue<GeoCluster> queue : list) {
						expandTour(queue, template);
						if (count == 20) {
							break;
						}
						count++;
					}

				}
			}

			// The writer is flushed but left open; the caller closes it.
			writer.write(template.toString());
			writer.flush();
			// Clearing after writing lets the next toXML call start from an empty cluster section.
			template.clearMacro("cluster");
			// cleanup for the next one
			if (template.getMacroNames().contains("tour")) {
				template.clearMacro("tour");
			}

		} else {
			throw new NullPointerException("Template is null");
		}
	}

	/**
	 * Insertion sort step: q goes before the first entry with a strictly smaller total, so ties
	 * keep arrival order. With totals [9,5,5,2] and a new queue of 5, loop ends at 3, giving
	 * [9,5,5,5,2].
	 */
	private void addToList(PriorityQueue<GeoCluster> q, Vector<PriorityQueue<GeoCluster>> list) {
		Iterator<PriorityQueue<GeoCluster>> iter = list.iterator();
		int loop = 0;
		boolean found = false;
		int qsize = getSize(q);
		while (iter.hasNext() && !found) {
			PriorityQueue<GeoCluster> test = iter.next();
			if (qsize > getSize(test)) {
				found = true;
			} else {
				loop++;
			}
		}
		list.add(loop, q);
	}

	/**
	 * The new map is adopted as is, without going through addGeo, so icons stays empty and no
	 * styles are expanded for it.
	 */
	public void setClusters(Map<Long, PriorityQueue<GeoCluster>> newclusters) {
		if (clusters != null) {
			clearClusters();
		}
		clusters = newclusters;
	}

	/**
	 * A cluster with at least one event becomes a GeoEvent; otherwise it becomes a plain
	 * GeoCluster.
	 */
	private GeoCluster createGeoCluster(RTNClusterData data, GeoResource geo) {
		ArrayList<SimpleElement> eve = data.getEvents();
		if ( eve != null && eve.size() > 0) {
			return new GeoEvent(data, geo, false);
		} else {
			return new GeoCluster(data, geo);
		}
	}


	private GeoCluster createGeoCluster(RTNClusterInfo data, GeoResource geo) {
		ArrayList<SimpleElement> eve = data.getEvents();
		if ( eve != null && eve.size() > 0) {
			return new GeoEvent(data, geo, false);
		} else {
			return new GeoCluster(data, geo);
		}
	}

	private GeoCluster createGeoCluster(RSSItem data, GeoResource geo, String id) {
		// Only the first emm:event element is handed to the GeoEvent.
		ArrayList<SimpleElement> eve = data.getElements("emm:event");
		if ( eve != null && eve.size() > 0) {
			return new GeoEvent(data, geo, eve.get(0), false);
		} else {
			return new GeoCluster(data, geo, id);
		}
	}

	private int getSize(PriorityQueue<GeoCluster> q) {
		int size = 0;

		for (GeoCluster c : q) {
			size+= c.getSize();
		}
		return size;
	}




	/**
	 * args[0] is the template path and output prefix; args[1] is the base name of the input files.
	 */
	public static void main(String [] args) throws Exception {
		// test the thing
		Template temp = new Template();

		temp.parse(new File(args[0]));

		GeoFormatter form = new GeoFormatter();

		form.initTemplate(temp);

		form.setTemplateParameter("langtitle", "TEST RSS EMM Real Time News Article Geo-Located Clusters");
		form.setTemplateParameter("langdesc", "TEST RSS Descriptive section for press");
		form.setTemplateParameter("langhomeurl", "http://press.example");
		form.setTemplateParameter("langhomeapp","/NewsBrief");
		form.setTemplateParameter("langedition", "alertedition");


		// The first pass reads args[1] with a .rss suffix as UTF-8 RSS.
		java.io.InputStream is = new java.io.FileInputStream(args[1]+".rss");

		java.io.InputStreamReader r = new java.io.InputStreamReader(is,"UTF-8");

		RSSParser parser = new RSSParser();

		RSS rss = parser.parse(r);

		form.buildGeoClusters(rss);

		// The output files are written next to the template path, e.g. args[0]+"rss.kml".
		java.io.OutputStreamWriter wri = new java.io.OutputStreamWriter(new java.io.FileOutputStream(args[0]+"rss.kml"),"UTF-8");

		form.toXML(wri);

		wri.flush();
		wri.close();



		// now do the event from an EMM-RSS
		temp.setParameter("langtitle", "EMM Real Time News Story Geo-Located Clusters");
		temp.setParameter("langdesc", "EMM News Stories in EN Geo-located and grouped by geo location");
		temp.setParameter("langhomeurl", "http://press.example");
		temp.setParameter("langhomeapp","/NewsBrief");
		temp.setParameter("langedition", "storyedition");


		is = new java.io.FileInputStream(args[1]+".event");

		r = new java.io.InputStreamReader(is,"UTF-8");


		rss = parser.parse(r);

		// Rebuilding reuses the same formatter; clearClusters inside discards the RSS pass's
		// clusters.
		form.buildGeoClusters(rss);
		wri = new java.io.OutputStreamWriter(new java.io.FileOutputStream(args[0]+"event.kml"),"UTF-8");

		form.toXML(wri);

		wri.flush();
		wri.close();


		// now the cluster file
		temp.setParameter("langtitle", "TEST RSS EMM Real Time News Article Geo-Located Clusters");
		temp.setParameter("langdesc", "TEST RSS Descriptive section for press");
		temp.setParameter("langhomeurl", "http://press.example");
		temp.setParameter("langhomeapp","/NewsBrief");
		temp.setParameter("langedition", "alertedition");


		is = new java.io.FileInputStream(args[1]+".cluster");

		r = new java.io.InputStreamReader(is,"UTF-8");

		// The third pass reads the .cluster file and uses the RTNClusterInfo overload.
		RTNClusterInfoParser p = new RTNClusterInfoParser();

		RTNClusterInfo [] ci = p.parse(r);

		form.buildGeoClusters(ci);

		wri = new java.io.OutputStreamWriter(new java.io.FileOutputStream(args[0]+"cluster.kml"),"UTF-8");

		form.toXML(wri);

		wri.flush();
		wri.close();
	}
}
