package it.jrc.geoutils;

import it.jrc.emmutils.Template;
import it.jrc.rss.SimpleElement;

import java.io.IOException;

/**
 * EMMGeo contains geographical position of an item
 * It contains:
 * GEOID - unique identifier as in the GEOEMM database
 * name - name of the geopoint 
 * path - hierarchy where geopoint belongs
 * lat - latitude
 * lon - longitude
 * 
 * emmgeolatp2 holds the latitude moved by +2, so the label can be
 * placed a little above the marker
 * 
 */
public class EMMGeo
{
	/**
	 * constructor, just set  lat and lon
	 * @param nlat - latitude 
	 * @param nlon - longitude
	 */
	public EMMGeo(String nlat, String nlon)
	{
		// A value that does not parse leaves lat at its default of 360, which is outside any real
		// latitude.
		try{
			lat = Double.parseDouble(nlat);
		}catch(Exception ex){}
		try{
			lon = Double.parseDouble(nlon);
		}catch(Exception ex){}
	}
	/**
	 * constructor, creates this geo from place xml element
	 * @param place - xml element with attributes:
	 *  id - geoemm id of place
	 *  lat - latitude
	 *  lon - longitude
	 *  name - path separated with ':' which identifies the place in GEOEMM database
	 *  element value is the name of the place. 
	 */
	public EMMGeo(SimpleElement place)
	{
		// Each attribute is parsed on its own, so a bad lat does not stop lon or id from being
		// read; failures keep the defaults (360, 360, gid -1).
		try{
			lat = Double.parseDouble(place.getAttributeValue("lat"));
		}catch(Exception ex){}
		try{
			lon = Double.parseDouble(place.getAttributeValue("lon"));
		}catch(Exception ex){}
		try{
			setGid(Long.parseLong(place.getAttributeValue("id")));
		}catch(Exception ex){}
		name = place.getValue();
		placepath = place.getAttributeValue("name");		
		// With no element text, the name falls back to the first segment of the path, e.g.
		// "Rome:Lazio:Italy" gives "Rome".
		if (name == null || name.length() == 0)
			name = placepath.split(":")[0];
	}
	
	/**
	 * used to test if two geos are equal
	 */
	public boolean equals(Object test)
	{
		// Only the coordinates are compared; gid, name and path do not affect equality.
		if (!(test instanceof EMMGeo) )
			return false;
		if ( ((EMMGeo)test).lat != lat)
			return false;
		if ( ((EMMGeo)test).lon != lon)
			return false;
		return true;
	}
	
	/**
	 * used to calculate hashcode of the EMMGeo
	 */
	public int hashCode()
	{
		// Built from the same two doubles that equals compares.
		return (Double.toString(lat)+ " " +Double.toString(lon)).hashCode();
	}
	
	public String toString()
	{
		 
		return Double.toString(lat)+ " " +Double.toString(lon) ;
	}
	
	/**
	 * @param t - template to write item data to
	 * @throws IOException
	 */
	public void toXML(Template t) throws IOException
	{
		t.setParameter("emmgeo", Long.toString(getGid()));
		t.setParameter("emmgeopath", placepath.replace(':', ','));
		t.setParameter("emmgeolat",Double.toString(lat));
		// The label latitude is shifted two degrees north, e.g. 42.65 gives 44.65.
		double lat2 = (lat + 2);
		t.setParameter("emmgeolatp2",Double.toString(lat2));
		t.setParameter("emmgeolon",Double.toString(lon));
		t.setParameter("emmgeoname",name);		
	}
	
	/**
	 * @param text - input string in format lon lat as returned 
	 * by GEOEMM for example POINT(18.160720825195312 42.656864440845486)
	 * converted  to GEOEMM data
	 */
	public static EMMGeo parseText(String text)
	{		
		int bpos = text.indexOf("(");
		int lpos = text.indexOf(")");
		// The text holds "lon lat", e.g. POINT(18.16 42.65) gives lon 18.16 and lat 42.65, hence
		// the swapped arguments below.
		String[] lonlat = text.substring(bpos + 1, lpos).split(" ");
		return new EMMGeo(lonlat[1], lonlat[0]);
	}
	
	public void setGid(long gid)
	{
		this.gid = gid;
	}
	
	public long getGid()
	{
		return gid;
	}
	
	double lat = 360;
	double lon = 360;
	private long gid = -1;
	String placepath = "";
	String name = "";
	
}
