/*
 * Models one map marker built from either a news story cluster or a single RSS article, holding
 * its title, description, link, article list and an optional geographic resource. Each constructor
 * copies fields from its source and falls back to type "cloud" when none is given. toXML pushes
 * these fields into a Template as parameters under a caller-chosen prefix, and toXMLCluster adds
 * marker-level parameters on top of it. compareTo ranks markers by size and equals matches them by
 * story id.
 */
package it.jrc.geoutils;

import it.jrc.emmutils.Template;
import it.jrc.emmutils.Utils;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;
import it.jrc.rtn.RTNClusterData;
import it.jrc.rtn.RTNClusterInfo;
import it.jrc.rtn.RTNItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

public class GeoCluster implements Comparable<GeoCluster> 
{
	
	/**
	 * Size comes from the full item array, falling back to the item map's size when that array is
	 * empty. Only the first item that carries an emm:trans element supplies the translated title
	 * and description, and the source is the item with the largest distance.
	 */
	public GeoCluster(RTNClusterInfo info, GeoResource ll)
	{
		latlon = ll;
		title = info.getTitle();
		description = info.getDescription();
		language = info.getLanguage();
		pubDate = info.getPubDate();
		guid = info.getId();
		size = info.getAllItems().length;
		if (size == 0)
			size = info.getItems().size();
		link = "http://news.example/storyedition/en/" + info.getId() + ".html";
		type = info.getType() == null ? "cloud" : info.getType();
		Collection<RTNItem> rtnitems = info.getItems().values(); 
		items = new ArrayList<RSSItem>(rtnitems.size());
		boolean donetrans = false;
		for (RTNItem item : rtnitems)
		{
			items.add(item.getItem());
			if (!donetrans)
				donetrans = setTrans( item.getItem().getElements("emm:trans"));
		}
		source = setClusterSource(rtnitems);
	}
	
	/**
	 * Takes items from the full item array, sets no translation and no source, and has no size
	 * fallback, so source stays null.
	 */
	public GeoCluster(RTNClusterData info, GeoResource ll)
	{
		latlon = ll;
		title = info.getTitle();
		description = info.getDescription();
		language = info.getLanguage();
		pubDate = info.getPubDate();
		guid = info.getId();		
		size = info.getAllItems().length;
		link = "http://news.example/storyedition/en/" + info.getId() + ".html";
		type = info.getType() == null ? "cloud" : info.getType();
		items = new ArrayList<RSSItem>(info.getAllItems().length);
		for (RTNItem item : info.getAllItems())
			items.add(item.getItem());
	}
		
	 
	/**
	 * Treats one article as a cluster of size 1 with the shared empty item list; a non-null id
	 * replaces the article guid as the identity used by equals.
	 */
	public GeoCluster(RSSItem info, GeoResource ll, String id)
	{
		latlon = ll;
		title = info.getTitle();
		description = info.getDescription();
		language = info.getLanguage();
		pubDate = info.getPubDate();
		guid = info.getGuid();
		if (id != null)
			guid = id;
		items = ZEROITEMS;		
		type = info.getAttributeValue("type");
		if (type == null)
			type = "cloud";
		size = 1;
		link = info.getLink();
	}
	
	
	public GeoCluster(RSSItem info, GeoResource ll)
	{
		latlon = ll;
		title = info.getTitle();
		description = info.getDescription();
		language = info.getLanguage();
		pubDate = info.getPubDate();
		guid = info.getGuid();
		items = ZEROITEMS;		
		type = info.getAttributeValue("type");
		if (type == null)
			type = "cloud";
		size = 1;
		link = info.getLink();
	}
	
	
	/**
	 * Reads only the first element and returns true so the caller stops looking at later items.
	 */
	private boolean setTrans(ArrayList<SimpleElement> elems)
	{
		if (elems != null && elems.size()>=1)
		{
			transtitle = elems.get(0).getAttributeValue("title");
			transdesc = elems.get(0).getAttributeValue("desc");
			return true;
		}
		return false;
	}
	
	/**
	 * Requires the exact same runtime class, so a GeoCluster and a GeoEvent with the same guid are
	 * unequal.
	 */
	public boolean equals(Object obj)
	{
		if (obj.getClass() ==  this.getClass())
			return guid.equals(((GeoCluster)obj).guid);
		return false;
	}
	
	/**
	 * Reverses the natural order so sorting puts the largest first, e.g. sizes 3 and 10 sort as 10
	 * then 3; subclasses overriding getSize change this ranking.
	 */
	public int compareTo(GeoCluster o) {
		return o.getSize() - getSize();
	}
	
	public int getSize()
	{
		return size;
	}

	public GeoResource getLatLon()
	{
		return latlon;
	}
	
	public long getID()
	{
		return latlon.gid ;
	}
		
	/**
	 * Concatenates type and language, e.g. "cloud" and "en" give "clouden".
	 */
	public String getIcon()
	{
		return getType()+language;
	}

	/**
	 * Expands the macro named by pref once per article, clearing that prefix's parameters first so
	 * values from the previous article do not carry over; the short title is the cluster's, not
	 * the article's.
	 */
	public void toXMLItems(Template t, String pref)
	{
		if (items == null || items.size() == 0)
			return;
		for (RSSItem item : items)
		{
			t.clearParameters(pref);
			t.setParameter(pref +"stitle", Utils.encodeXML(getShort(title,50)));
			t.setParameter(pref +"title", Utils.encodeXML(item.getTitle()));
			t.setParameter(pref +"desc", Utils.encodeXML(item.getDescription()));
			t.setParameter(pref +"link", Utils.encodeXML(item.getLink()));
			t.setParameter(pref +"pubdate", item.getPubDate());
			t.setParameter(pref +"lang", item.getLanguage());
			t.setParameter(pref +"guid", item.getGuid());
			t.expandMacro(pref);			
		}
	}
	
	/**
	 * articles reports the stored item count while size reports the size field, so a
	 * single-article cluster gives 0 articles and size 1; the ZEROLATLON placeholder writes no
	 * location.
	 */
	public void toXML(Template t, String pref) throws IOException
	{
		t.setParameter(pref +"stitle", Utils.encodeXML(getShort(title,50)));
		t.setParameter(pref +"title", Utils.encodeXML(title));
		t.setParameter(pref +"desc", Utils.encodeXML(description));
		t.setParameter(pref +"link", Utils.encodeXML(link));
		t.setParameter(pref +"pubdate", pubDate);
		t.setParameter(pref +"lang", language);
		t.setParameter(pref +"guid", guid);
		t.setParameter(pref +"articles", Integer.toString(items.size()));
		t.setParameter(pref +"size", Integer.toString(size));
		if (latlon != null && latlon != ZEROLATLON)
			latlon.toXML(t);		
	}
	
	/**
	 * Titles shorter than size are kept; otherwise the first size-1 characters are cut at the last
	 * space, dash, comma or period if it lies past the middle. For size 50, a break at index 40
	 * gives 40 characters plus "...", a break at index 10 gives all 49 plus "...".
	 */
	public String getShort(String title, int size)
	{
		if ( title.length() < size)
				return title;
		String stitle = title.substring(0, size-1);
		int i = stitle.lastIndexOf(' ');
		i =  stitle.lastIndexOf('-') > i  ?  stitle.lastIndexOf('-')  : i;
		i =  stitle.lastIndexOf(',') > i  ?  stitle.lastIndexOf(',')  : i;
		i =  stitle.lastIndexOf('.') > i  ?  stitle.lastIndexOf('.')  : i;
		if (i > 0 && i > size/2)
			return  stitle.substring(0, i) + "...";		
		return stitle + "...";
	}
	
	/**
	 * Writes geosize in place of the real size only for the toXML call, then restores it.
	 */
	public void toXMLCluster(Template t, int geosize, int maxsize) throws IOException
	{
		int realsize = size;
		size = geosize;
		toXML(t, "cluster");
		size = realsize;
		t.setParameter("clusteratrtype", " type=\"" + type + language + "\" ");
		t.setParameter("clustertype", type);
		t.setParameter("clusterlevel", Integer.toString(getLevel()));
		t.setParameter("clusterlang", language);
		t.setParameter("clustermaxsize", Integer.toString(maxsize));
		t.setParameter("clustericon", getIcon());
		if (latlon != null && latlon != ZEROLATLON)
			t.setParameter("clustid", Long.toString(latlon.gid));
		
	}
	
	
	/**
	 * picks the item with the largest distance as the cluster source
	 */
	public RSSItem setClusterSource(Collection<RTNItem> rtnitems)
	{
		// Starting at zero means only positive distances can win; items whose distance lookup
		// throws are skipped, and the result is null when none qualify.
		double dmax = 0;
		RTNItem toret = null;
		for (RTNItem item : rtnitems)
		{	
			try{
				double d = item.getDistance();
				if ( d > dmax )
				{
					dmax = d;
					toret = item;
				}
			}catch(Exception ex)
			{
				
			}
		}
		return toret == null ? null : toret.getItem();
	}
	
	public String getType()
	{
		return type;
	}
	protected GeoResource latlon; 
	protected String title;
	protected String transtitle;
	protected String transdesc;
	protected String description;
	protected String language;
	protected String pubDate;
	protected String guid;
	public int size;
	protected String link;
	protected String type;
	protected ArrayList<RSSItem> items;
	public RSSItem source;
	public static SimpleDateFormat RFC822 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
	public static SimpleDateFormat DBDATE = new SimpleDateFormat("yyyy-MM-dd HH:mmZ");
	public static final ArrayList<RSSItem> ZEROITEMS = new  ArrayList<RSSItem>();
	/**
	 * Placeholder resource that the XML writers treat as having no location.
	 */
	public static final GeoResource ZEROLATLON = new GeoResource("NULL");

	protected static Integer lev = new Integer(0);
	public Integer getLevel()
	{
		return lev;
	}
		
}
