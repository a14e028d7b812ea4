/*
 * Extends the cluster marker with event metadata: event type, icon code, dates, and counts and
 * descriptions of killed, injured, kidnapped, displaced and homeless people. Each constructor
 * builds the cluster part first, then fills the event fields from an event element, which for
 * cluster sources is the first of its event list. The numeric icon code puts the event in one of
 * three categories, humanitarian, violent or other, and that choice selects which fields
 * asElement, toXML and descString emit. getSize becomes the sum of the counts, which drives
 * getLevel, compareTo ranking and the size parameter.
 */
package it.jrc.geoutils;

import it.jrc.emmutils.Template;
import it.jrc.emmutils.Utils;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;
import it.jrc.rtn.RTNClusterData;
import it.jrc.rtn.RTNClusterInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class GeoEvent extends GeoCluster 
{	
	
	/**
	 * Overloads rather than overrides equals, so collections still use guid equality; string
	 * fields match only when both are non-null and equal, so two null actors fields make the
	 * events unequal.
	 */
	public boolean equals(GeoEvent test)
	{
		return testString(etype, test.etype) && deadcount == test.deadcount && injuredcount == test.injuredcount
				&& kidnappedcount == test.kidnappedcount && testString(actors, test.actors)
				&& testString(dead, test.dead) && testString(injured, test.injured) && testString(weapons, test.weapons)
				&& testString(displaced, test.displaced) && testString(homeless, test.homeless)
				&& displacedcount == test.displacedcount && homelesscount == test.homelesscount
				&& (subtype == null ? test.subtype == null : subtype.equals(test.subtype));
	}
	
	public boolean testString(String source, String test)
	{
		return source != null && test != null && source.equals(test);
	}
	
	/**
	 * When gen is true, genDate is set to the current time, replacing any generated date read from
	 * the element.
	 */
	public GeoEvent(RTNClusterInfo info, GeoResource ll, boolean gen)
	{		
		super(info, ll);
		ArrayList<SimpleElement> events = info.getEvents();
		if ( events != null && events.size() > 0)
			initFromElement(events.get(0));
		if (gen)
			genDate = new Date();
	}
	
	/**
	 * Built without a location, so toXML writes no location parameters.
	 */
	public GeoEvent(RTNClusterInfo info, boolean gen)
	{		
		super(info, null);
		ArrayList<SimpleElement> events = info.getEvents();
		if ( events != null && events.size() > 0)
			initFromElement(events.get(0));
		if (gen)
			genDate = new Date();
	}
	
	public GeoEvent(RTNClusterData info, GeoResource ll, boolean gen)
	{
		super(info, ll);
		ArrayList<SimpleElement> events = info.getEvents();
		if ( events != null && events.size() > 0)
			initFromElement(events.get(0));
		if (gen)
			genDate = new Date();
	}
	
	public GeoEvent(RSSItem info, GeoResource ll,  SimpleElement elem, boolean gen)
	{
		super(info, ll);
		initFromElement(elem);
		if (gen)
			genDate = new Date();
	}
	
	/**
	 * Missing or unparseable counts stay 0. firstItem takes the generated date and is replaced by
	 * firstitem when that parses, while lastItem falls back to firstItem. An icon such as "AR.png"
	 * sets both icon and itype to "AR", overriding icode; with no icon, icon becomes "NONE".
	 */
	private void initFromElement(SimpleElement elem)
	{
		etype = elem.getAttributeValue("type");		
		icon = elem.getAttributeValue("icon");
		itype = elem.getAttributeValue("icode");		
		subtype = elem.getAttributeValue("subtype");
		if (icon == null)
			icon = "NONE";
		else
		{
			icon = icon.split("\\.")[0];
			itype = icon;
		}		
		try{
			firstItem = RFC822.parse(elem.getAttributeValue("generated"));	
		}catch (Exception ex)
		{
			
		}
		try{
			firstItem = RFC822.parse(elem.getAttributeValue("firstitem"));	
		}catch (Exception ex)
		{
			
		}
		try{
			lastItem = RFC822.parse(elem.getAttributeValue("lastitem"));
		}catch (Exception ex)
		{
			lastItem = firstItem;
		}		
		try{
			genDate = RFC822.parse(elem.getAttributeValue("generated"));
		}catch (Exception ex)
		{
			
		}
		
		try{
			deadcount = Integer.parseInt(elem.getAttributeValue("dcount"));
		}catch (Exception ex)
		{
			deadcount = 0;
		}
		
		try{
			injuredcount = Integer.parseInt(elem.getAttributeValue("icount"));
		}catch (Exception ex)
		{
			injuredcount = 0;
		}
		try{
			kidnappedcount = Integer.parseInt(elem.getAttributeValue("kcount"));
		}catch (Exception ex)
		{
			kidnappedcount = 0;
		}
		try{
			displacedcount = Integer.parseInt(elem.getAttributeValue("dispcount"));
		}catch (Exception ex)
		{
			displacedcount = 0;
		}
		try{
			homelesscount = Integer.parseInt(elem.getAttributeValue("hcount"));
		}catch (Exception ex)
		{
			homelesscount = 0;
		}
		
		actors =  elem.getAttributeValue("actors");
		dead = elem.getAttributeValue("dead");
		injured = elem.getAttributeValue("injured");
		weapons = elem.getAttributeValue("weapons");
		
		homeless = elem.getAttributeValue("homeless");
		displaced = elem.getAttributeValue("displaced");
		// Stores the count sum in the inherited size field so the size parameter written by toXML
		// reports it instead of the article count.
		size = getSize();
	}
	
	/**
	 * Writes the event fields back as attributes; null dates are omitted and only the count and
	 * text attributes of the event's category are included.
	 */
	public SimpleElement asElement(String tag)
	{
		SimpleElement elem = new SimpleElement(tag);
		elem.addAttribute("type", etype);
		elem.addAttribute("ecode", icon);
		elem.addAttribute("icode", itype);
		if (subtype != null)
			elem.addAttribute(subtype);
		// Refreshes the stored type from the current counts and icon.
		type = getType();
		if (genDate!= null)
			elem.addAttribute("generated", RFC822.format(genDate));
		if (firstItem != null)
			elem.addAttribute("firstitem", RFC822.format(firstItem));
		if (lastItem != null)
			elem.addAttribute("lastitem", RFC822.format(lastItem));
		if (isHumanitarianEvent())
		{
			elem.addAttribute("dispcount", Integer.toString(displacedcount));
			elem.addAttribute("hcount", Integer.toString(homelesscount));
			addStringAttribute("displaced", displaced, elem);
			addStringAttribute("homeless", homeless, elem);
		}
		else if (isViolentEvent())
		{
			elem.addAttribute("dcount", Integer.toString(deadcount));
			elem.addAttribute("icount", Integer.toString(injuredcount));
			elem.addAttribute("kcount", Integer.toString(kidnappedcount));
			addStringAttribute("actors", actors, elem);
			addStringAttribute("dead", dead, elem);
			addStringAttribute("injured", injured, elem);
			addStringAttribute("weapons", weapons, elem);			
		}
		else
		{
			elem.addAttribute("dcount", Integer.toString(deadcount));
			elem.addAttribute("icount", Integer.toString(injuredcount));
			addStringAttribute("dead", dead, elem);
			addStringAttribute("injured", injured, elem);
		}
		return elem;
	}
	
	/**
	 * Null and empty values are skipped so the element carries no blank attributes.
	 */
	private void addStringAttribute(String attr, String value, SimpleElement elem)
	{
		if (value != null && value.length() > 0)
			elem.addAttribute(attr, value);
	}
 
	/**
	 * Sum of all five counts, e.g. 3 dead and 8 injured with no others give 11, which getLevel
	 * maps to level 1.
	 */
	public int getSize()
	{
		int lsize = deadcount * 1 +
					injuredcount * 1 +
					kidnappedcount +
					displacedcount +
					homelesscount;		
		return lsize;
	}
	
	/**
	 * Recomputes the type before writing so toXMLCluster, which calls this method through toXML,
	 * sees the same type in clustertype and clustericon; null dates and etype pass through as null
	 * parameters.
	 */
	public void toXML(Template t, String pref) throws IOException
	{
		type = getType();
		super.toXML(t, pref);
		t.setParameter(pref +"etype", encode(etype));
		t.setParameter(pref +"rfcfirstitem", firstItem == null ? null : RFC822.format(firstItem));
		t.setParameter(pref +"rfclastitem", lastItem == null ? null : RFC822.format(lastItem));
		t.setParameter(pref +"rfcgendate", genDate == null ? null : RFC822.format(genDate));
		t.setParameter(pref +"itype", itype);
		t.setParameter(pref +"source", getSource());
		t.setParameter(pref +"level", getLevel().toString());
		t.setParameter(pref +"type", type);
		t.setParameter(pref +"code", icon);
		t.setParameter(pref +"subtype", encode(subtype));
		t.setParameter(pref +"metadesc", descString());
		if (isHumanitarianEvent())
		{
			t.setParameter(pref +"displacedcount", getCount(displacedcount));
			t.setParameter(pref +"homelesscount", getCount(homelesscount));
			t.setParameter(pref +"displaced", encode(substText(displaced)));
			t.setParameter(pref +"homeless", encode(substText(homeless)));
		}
		else if (isViolentEvent())
		{
			t.setParameter(pref +"killedcount", getCount(deadcount));
			t.setParameter(pref +"injuredcount", getCount(injuredcount));
			t.setParameter(pref +"kidnappedcount", getCount(kidnappedcount));
			t.setParameter(pref +"actors", encode(getString(actors)));
			t.setParameter(pref +"dead", encode(substText(dead)));
			t.setParameter(pref +"injured", encode(substText(injured)));
			t.setParameter(pref +"weapons", encode(getString(weapons)));			
		}
		else
		{
			t.setParameter(pref +"killedcount", getCount(deadcount));
			t.setParameter(pref +"injuredcount", getCount(injuredcount));
			t.setParameter(pref +"dead", encode(substText(dead)));
			t.setParameter(pref +"injured", encode(substText(injured)));			
		}
	}
	
	private static String encode(String value)
	{
		return value == null ? null : Utils.encodeXML(value);
	}
	
	/**
	 * Builds an HTML fragment with bold values, where missing text fields read "not reported"; the
	 * generic branch still lists the kidnapped count.
	 */
	private String descString()
	{
		StringBuffer sb = new StringBuffer("Event Type:");
		sb.append("<b>").append(encode(etype)).append("</b>. Severity :<b>");		
		if (isHumanitarianEvent())
		{
			sb.append(displacedcount).append("</b> Displaced and <b>")
			.append(homelesscount).append("</b> Homeless. Displaced were <b>");
			sb.append(encode(getString(displaced))).append("</b> and homeless were <b>")
			.append(encode(getString(homeless))).append("</b>.");
		}
		else if (isViolentEvent())
		{
			sb.append(deadcount).append("</b> Killed, <b>")
			.append(injuredcount).append("</b> Injured and <b>")
			.append(kidnappedcount).append("</b> kidnapped."); 
			sb.append("Victims were <b>")
			.append(encode(getString(dead))).append("</b> killed and <b>").append(encode(getString(injured)));
			sb.append("</b>injured. Perpetrators were <b>")
			.append(encode(getString(actors))).append("</b> and the weapons used were <b>")
			.append(encode(getString(weapons))).append("</b>.");
		}
		else
		{
			sb.append(deadcount).append("</b> Killed, <b>")
			.append(injuredcount).append("</b> Injured and <b>")
			.append(kidnappedcount).append("</b> ."); 
			sb.append("Victims were <b>")
			.append(encode(getString(dead))).append("</b> killed and <b>")
			.append(encode(getString(injured))).append("</b> injured.");			
		}
		return sb.toString();
	}
	
	private  String getString(String toget)
	{
		// Note the leading space in the placeholder, which the surrounding bold tags rely on for
		// spacing.
		return (toget == null || toget.length() == 0)  ? " not reported" : toget;
	}
	/**
	 * Negative counts render as "Undefined".
	 */
	private String getCount(int count)
	{
		if (count < 0)
			return "Undefined";
		return Integer.toString(count);
	}
	
	/**
	 * Empty text becomes " no one "; commas become slashes, e.g. "civilians,police" gives
	 * "civilians/police".
	 */
	private String substText(String oldvalue)
	{
		if (oldvalue == null || oldvalue.length() == 0)
			return " no one ";
		return oldvalue.replaceAll(",", "/");
	}
	

	/**
	 * Returns an inline source XML element from the cluster's source article, or an empty string
	 * when there is none; absent parts show as the text "null" through String.valueOf.
	 */
	private String getSource()
	{
		RSSItem item = source;
		if (item == null)
			return "";
		StringBuffer sb = new StringBuffer("<source url=\"");
		sb.append(encode(String.valueOf(item.getSourceUrl()))).append("\" country=\"")
		.append(encode(String.valueOf(item.getSourceCountry()))).append("\" rank=\"");
		sb.append(encode(String.valueOf(item.getSourceRank()))).append("\" >")
		.append(encode(String.valueOf(item.getSource()))).append("</source>");
		return sb.toString();
	}
	
	/**
	 * Violent means itype parses to an integer from 0 to 1999, e.g. "1200" is violent and "2500"
	 * is not; non-numeric or missing codes are not violent.
	 */
	public boolean isViolentEvent()
	{
		try{
			int val = Integer.parseInt(itype);
			if ( val >= 2000 || val < 0)
				return false;	
		}catch(Exception ex)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Humanitarian means itype is 4000 or above; codes 2000 to 3999 fall into neither category and
	 * use the generic branches.
	 */
	public boolean isHumanitarianEvent()
	{
		try{
			int val = Integer.parseInt(itype);
			if ( val < 4000)
				return false;	
		}catch(Exception ex)
		{
			return false;
		}
		return true;
	}
	
	private static Integer ZERO = new Integer(0);
	private static Integer ONE = new Integer(1);	
	private static Integer TWO = new Integer(2);
	
	/**
	 * Maps the count sum to a level: above 100 gives 2, 11 to 100 gives 1, otherwise 0.
	 */
	public Integer getLevel()
	{
		if (getSize() > 100)
			return TWO;
		if (getSize() > 10)
			return ONE;
		return ZERO;
	}
	
	/**
	 * Icon codes kept as violent-event types, checked with a substring test against this comma
	 * list.
	 */
	private static String VEEXISTS = "AR,RE,VI,NONE,KD";
	
	public String getIcon()
	{
		return getType();
	}
	
	/**
	 * For violent events prefers "killed" when anyone died, then "injured", then the icon code if
	 * found in VEEXISTS, else "NONE"; other events use the icon code unchanged. E.g. icon "AR"
	 * with 0 dead and 2 injured gives "injured".
	 */
	public String getType()
	{		
		String t = icon;
		if (isViolentEvent()){
			if (deadcount > 0)
				t = "killed";
			else if (injuredcount > 0)
				t = "injured";
			else if (t == null || !VEEXISTS.contains(t))
				t = "NONE";
		}
		return t;		
	}
	
	
	public String etype;
	public String itype;
	public String subtype;
	public Date firstItem;
	public Date lastItem;
	public Date genDate;
	
	public int deadcount = 0;
	public int injuredcount = 0;
	public int kidnappedcount = 0;
	public String actors;
	public String dead;
	public String injured;
	public String weapons;
	
	public int displacedcount = 0;
	public int homelesscount = 0;
	public String displaced;
	public String homeless;
	
	/**
	 * Stays "VE" only when no event element was read, since initFromElement always replaces it.
	 */
	public String icon = "VE";
	
}
