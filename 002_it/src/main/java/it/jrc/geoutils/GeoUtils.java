/*
 * Chooses the most likely place or places for a cluster of RSS items. It pools the items'
 * "emm:georss" elements, weights each by how late its item is dated within the cluster, and merges
 * a place into an earlier one with the same id or one that contains it. It then drops places whose
 * names match entities quoted in the item text, folds country scores into places in the same
 * country, and returns the highest-scoring places as cluster elements. Place ids nest country,
 * region and province in low-bit masks, which the containment helpers test. It also packs ints and
 * longs into char arrays one byte per char.
 */
package it.jrc.geoutils;

import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeoUtils {
	static Logger logger = LogManager.getLogger(GeoUtils.class.getName());

	/**
	 * First tries without items whose "type" attribute is "linked"; if that gives no place, it
	 * runs again over every item, so linked items only count as a fallback.
	 */
	public static ArrayList<SimpleElement> disambiguateGeoCluster(
			Collection<RSSItem> clusterItems) {
		ArrayList<RSSItem> items = new ArrayList<RSSItem>(clusterItems.size());
		for (RSSItem item : clusterItems) {
			if (item.getAttributeValue("type") != null
					&& item.getAttributeValue("type").equals("linked"))
				continue;
			else
				items.add(item);
		}
		ArrayList<SimpleElement> geos = disambiguateGeoItems(items);
		if (geos.size() == 0) {
			items.clear();
			for (RSSItem rtnitem : clusterItems) {
				items.add(rtnitem);
			}
			geos = disambiguateGeoItems(items);
		}
		return geos;
	}

	public static ArrayList<SimpleElement> disambiguateGeoItems(
			Collection<RSSItem> items) {
		ArrayList<SimpleElement> retval = new ArrayList<SimpleElement>(10);
		ArrayList<GeoResource> geos = new ArrayList<GeoResource>(items.size());
		ArrayList<String> entities = new ArrayList<String>(30);
		// firstDate starts at the current time and lastDate at the epoch, so the first item's date
		// replaces both; every item must have a non-null date or the comparison throws.
		Date firstDate = new Date();
		Date lastDate = new Date();
		lastDate.setTime(0);
		for (RSSItem item : items) {
			Date testdate = item.getDate();
			if (testdate.before(firstDate))
				firstDate = testdate;
			if (testdate.after(lastDate))
				lastDate = testdate;
		}
		long t1 = firstDate.getTime();
		long idelta = (lastDate.getTime() - t1);
		// When all items share one date the range would be zero, so it is forced to 1 ms to avoid
		// dividing by zero; every score is then 0.
		if (idelta == 0)
			idelta = 1;
		double delta = idelta * 1.0;
		logger.debug("Disambiguing " + items.size() + " elements.");
		String longish2 = "";
		for (RSSItem item : items) {
			ArrayList<SimpleElement> elems = item.getElements("emm:georss");
			if (elems != null) {
				for (SimpleElement elem : elems) {
					longish2 += elem.getAttributeValue("name") + " \n";
				}
			}
		}
		logger.debug("Disambiguing " + items.size() + " elements. " + longish2);
		logger.debug("First Date : " + firstDate);
		logger.debug("Last  Date : " + lastDate);
		for (RSSItem item : items) {
			ArrayList<SimpleElement> elems = item.getElements("emm:georss");
			// Scores run from 0 for the earliest item to 1 for the latest: with dates at t1 and
			// t1+100 ms, delta is 100 and the scores are 0 and 1.
			double score = (item.getDate().getTime() - t1) / delta;
			logger.debug("Article date : " + item.getDate() + " score("
					+ score + ")");
			if (elems != null)
				for (SimpleElement elem : elems) {
					logger.debug("  Processing : " + elem);
					GeoResource newgr = new GeoResource(elem);
					newgr.score = score;
					newgr.count = 1;
					boolean found = false;
					Iterator<GeoResource> iter = geos.iterator();
					while (!found && iter.hasNext()) {
						GeoResource gr = iter.next();
						logger.debug("          looping on : " + gr
								+ "  geos now has " + geos.size() + " elements");
						// Only the earlier place is tested as the container, and the first match
						// stops the search. If a province comes before its country, the country is
						// kept as a separate entry.
						if (gr.gid == newgr.gid || contains(gr, newgr)) {
							gr.count++;
							gr.score += newgr.score;
							logger.debug("   Found: " + gr.score + " added ("
									+ newgr.score + ")");
							found = true;
						}
					}
					if (!found) {
						geos.add(newgr);
					}
				}
			elems = item.getElements("emm:entity");
			logger.debug("Disambiguating on "
					+ ((elems == null) ? 0 : elems.size()) + " Entities");
			if (elems != null)
				for (SimpleElement elem : elems) {
					// Starts true so an entity that does not appear in the title plus description
					// is skipped. Otherwise it is added only if no equal name, compared
					// case-sensitively, is already listed.
					boolean found = true;
					Iterator<String> iter = entities.iterator();
					String elemname = elem.getValue();
					String titledesc = item.getTitle() + " "
							+ item.getDescription();
					if (titledesc.contains(elemname)) {
						found = false;
						while (!found && iter.hasNext()) {
							String ename = iter.next();
							if (ename.equals(elemname))
								found = true;
						}
					}

					if (!found)
						entities.add(elemname);
				}
		}
		String longish = "";
		for (GeoResource ge : geos) {
			longish += ge.getCleanName() + "' ";
		}
		logger.debug("Entities found : " + entities + " \n\tbefore remove : "
				+ longish);
		// Removes places from geos in place; the returned list is the same object and is ignored.
		removeEntityFromGeo(entities, geos, true);
		logger.debug("-----After remove : " + geos.size());
		for (GeoResource resource : geos) {
			logger.debug("\t\t\t" + resource.getCleanName());
		}
		for (GeoResource res : geos)
			logger.debug("STEP 3 " + res.getCleanName() + "  " + res.score);
		capScores(geos);
		for (GeoResource res : geos)
			logger.debug("\tSTEP 3b " + res.getCleanName() + "  " + res.score);
		// All places sharing the highest score are kept. With scores 0.5, 1.5, 1.5 both 1.5 places
		// are returned. When all scores are 0, every place is kept, because max starts at 0.
		double max = 0.0d;
		ArrayList<GeoResource> topScores = new ArrayList<GeoResource>(
				geos.size());
		for (GeoResource gr : geos) {
			if (gr.score > max) {
				max = gr.score;
				topScores.clear();
				topScores.add(gr);
			} else if (gr.score == max)
				topScores.add(gr);
		}
		for (GeoResource res : topScores)
			logger.debug("TOP SCORES " + res.getCleanName() + "  " + res.score
					+ "  " + res + res.asSimpleElementForCluster());
		// Ties led by a region whose first two entries have equal match values give an empty
		// result instead of picking one.
		if (topScores.size() > 1 && isRegion(topScores.get(0).gid)
				&& topScores.get(0).match.equals(topScores.get(1).match))
			return retval;
		for (GeoResource gr : topScores) {
			retval.add(gr.asSimpleElementForCluster());
		}
		return retval;
	}

	/**
	 * True when gr is a country, region or province and newgr's id masked to that level equals
	 * gr's id. Example: country 0x12 contains 0x3412, since 0x3412 & 0x1ff is 0x12.
	 */
	private static boolean contains(GeoResource gr, GeoResource newgr) {
		if (isCountry(gr.gid) && inCountry(newgr.gid, gr.gid)) {
			logger.debug("\t\t\t\t" + gr.getCleanName()
					+ " is a COUNTRY and contains: " + newgr.getCleanName());
			return true;
		} else if (isRegion(gr.gid) && inRegion(newgr.gid, gr.gid)) {
			logger.debug("\t\t\t\t" + gr.getCleanName()
					+ " is a REGION and contains: " + newgr.getCleanName());
			return true;
		} else if (isProvince(gr.gid) && inProvince(newgr.gid, gr.gid)) {
			logger.debug("\t\t\t\t" + gr.getCleanName()
					+ " is a PROVINCE and contains: " + newgr.getCleanName());
			return true;
		}

		return false;
	}

	/**
	 * Visits every ordered pair with different ids. A non-country gains the count and score of a
	 * country it lies in. A place in the same region with a higher cls and lower score swaps
	 * scores with the other. Updates apply at once, so later pairs see earlier changes and list
	 * order affects the result.
	 */
	public static void capScores(ArrayList<GeoResource> places) {
		for (GeoResource gr : places)
			for (GeoResource gr2 : places)
				if (gr2.gid != gr.gid) {
					if (isCountry(gr.gid) && !isCountry(gr2.gid)
							&& sameCountry(gr.gid, gr2.gid)) {
						gr2.countryFound = gr.count;
						gr2.count += gr.count;
						gr2.score += gr.score;
						logger.debug("\t Setting score of "
								+ gr2.getCleanName() + " to : " + gr2.score);
					} else if (sameRegion(gr.gid, gr2.gid)
							&& gr2.cls > gr.cls && gr2.score < gr.score) {
						gr2.count += gr.count;
						double gs = gr2.score;
						gr2.score = gr.score;
						gr.score = gs;
						logger.debug("\t Swapping the score of "
								+ gr.getCleanName() + " " + gr2.getCleanName()
								+ " (" + gr.score + "," + gr2.score + ")");
					}
				}
		return;
	}

	/**
	 * Leaves the list unchanged unless max is 1 and it holds exactly one place.
	 */
	public static void handleScores(ArrayList<GeoResource> geos, int max) {
		if (max == 1) {
			if (geos.size() == 1) {
				// a single result is dropped when its class is coarser than 3
				GeoResource gr = geos.get(0);
				if (gr.cls > 3)
					geos.remove(0);
			}
		}
	}

	public static ArrayList<GeoResource> removeEntityFromGeo(
			ArrayList<String> entities, ArrayList<GeoResource> geos, boolean doit) {
		Iterator<GeoResource> iter = geos.iterator();
		while (iter.hasNext()) {
			GeoResource gr = iter.next();
			// Only the name parts before the last two are checked: "a:b:c:d" tests a and b.
			// One-character parts are skipped, and places counted 10 or more times are never
			// removed.
			String[] val = gr.name.split(":");
			if (gr.count < 10) {
				for (int loop = 0; loop < val.length - 2; loop++) {
					if (val[loop].length() > 1
							&& listContains(entities, val[loop], doit)) {
						logger.debug("\t\t\tRemoving: " + gr.getCleanName()
								+ " " + val[loop]);
						iter.remove();
						break;
					}
				}
			}
		}
		return geos;
	}

	/**
	 * A null geos gives null and null entities return geos itself; otherwise a new list is built.
	 * An element with an empty value is matched by the first ':' part of its name attribute.
	 */
	public static ArrayList<SimpleElement> removeEntityFromGeo(
			ArrayList<SimpleElement> entities, ArrayList<SimpleElement> geos) {
		if (geos == null)
			return null;
		if (entities == null)
			return geos;
		ArrayList<SimpleElement> retlist = new ArrayList<SimpleElement>(
				geos.size());
		for (SimpleElement elem : geos) {
			String geoname = elem.getValue();
			if (geoname == null || geoname.length() == 0) {
				geoname = elem.getAttributeValue("name").split(":")[0];
			}
			if (!listContains(entities, geoname)) {
				retlist.add(elem);
			}
		}
		return retlist;
	}

	/**
	 * Matches on equal text ignoring case, or when a longer entity contains the name as a whole
	 * word. The name is quoted, so regex characters in it are literal, and any exception gives
	 * false. "rome" does not match "romeo" here but does in listContains.
	 */
	public static boolean listContainsExactly(
			ArrayList<SimpleElement> entities, String name) {
		try {
			if (entities != null && name != null) {
				int len = name.length();
				for (SimpleElement elem : entities) {
					String ename = elem.getValue().toLowerCase();
					int elen = ename.length();
					try {
						if (len == elen && name.equalsIgnoreCase(ename)) {
							return true;
						} else if (elen > len
								&& Pattern
										.compile("\\b("
												+ Pattern.quote(name.toLowerCase())
												+ ")\\b")
										.matcher(ename.toLowerCase()).find()) {
							return true;
						}
					} catch (PatternSyntaxException e) {
						logger.warn("Problem matching 'name'", e);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Problem with 'listContainsExactly' " + name
					+ "  I'm continuing!");
			return false;
		}
		return false;
	}

	/**
	 * Same test as listContainsExactly but with a plain substring search, so partial words also
	 * match.
	 */
	public static boolean listContains(ArrayList<SimpleElement> entities,
			String name) {
		if (entities != null && name != null) {
			int len = name.length();
			for (SimpleElement elem : entities) {
				String ename = elem.getValue().toLowerCase();
				int elen = ename.length();
				if (len == elen && name.equalsIgnoreCase(ename)) {

					return true;
				} else if (elen > len
						&& ename.toLowerCase().contains(name.toLowerCase())) {
					return true;
				}
			}
		} else
			return false;
		return false;
	}

	public static boolean listContains(ArrayList<String> entities, String name,
			boolean doit) {
		if (entities != null && name != null) {
			int len = name.length();
			for (String elem : entities) {
				int elen = elem.length();
				if (len == elen && name.equalsIgnoreCase(elem)) {

					return true;
				} else if (elen > len
						&& elem.toLowerCase().contains(name.toLowerCase())) {
					return true;
				}
			}
		} else
			return false;
		return false;
	}

	/**
	 * Stores the long as 8 chars, each holding one byte from 0 to 255, least significant first:
	 * 0x0102 gives chars 0x02, 0x01, then zeros. readLong reverses it.
	 */
	public static char[] longHexChars(long val) {
		char[] chars = new char[8];
		for (int i = 0; i < 8; i++) {
			chars[i] = (char) (val & 0xff);
			val = (val & 0xffffffffffffff00l);
			val = val >> 8;
		}

		return chars;
	}

	/**
	 * Same byte layout as longHexChars but with 4 chars for an int.
	 */
	public static char[] intHexChars(int val) {
		char[] chars = new char[4];
		for (int i = 0; i < 4; i++) {
			chars[i] = (char) (val & 0xff);
			val = (val & 0xffffff00);
			val = val >> 8;
		}

		return chars;
	}

	/**
	 * Needs at least 8 chars; each is shifted to its byte position and summed, so values above
	 * 0xff would overlap the next byte.
	 */
	public static long readLong(char[] toread) {
		long val = 0l;
		for (int i = 0; i < 8; i++) {
			val = val + (((long) toread[i]) << (8 * i));
		}

		return val;
	}

	/**
	 * Needs at least 4 chars, read least significant first.
	 */
	public static int readInt(char[] toread) {
		int val = 0;
		for (int i = 0; i < 4; i++) {
			val = val + (((int) toread[i]) << (8 * i));
		}

		return val;
	}

	// ids carry the country in the low 9 bits, the region in the low 16 bits
	// and the province in the low 24 bits
	public static long getCountryId(long id) {
		return id & 0x1ff;
	}

	public static long getRegionId(long id) {
		return id & 0xffff;
	}

	public static long getProvinceId(long id) {
		return id & 0xffffff;
	}

	/**
	 * Levels are told apart by magnitude: country up to 0x1ff, region above that up to 0xffff,
	 * province above that up to 0xffffff. Larger ids match no level.
	 */
	public static boolean isProvince(long id) {
		return id > 0xffff && id <= 0xffffff;
	}

	public static boolean isRegion(long id) {
		return id > 0x1ff && id <= 0xffff;
	}

	/**
	 * Also true for 0 and negative ids.
	 */
	public static boolean isCountry(long id) {
		return id <= 0x1ff;
	}

	public static boolean inCountry(long id, long idcountry) {
		return (id & 0x1ff) == idcountry;
	}

	public static boolean inRegion(long id, long idregion) {
		return (id & 0xffff) == idregion;
	}

	public static boolean inProvince(long id, long idregion) {
		return (id & 0xffffff) == idregion;
	}

	public static boolean sameProvince(long id, long id2) {
		return (id & 0xffffff) == (id2 & 0xffffff);
	}

	public static boolean sameRegion(long id, long id2) {
		return (id & 0xffff) == (id2 & 0xffff);
	}

	public static boolean sameCountry(long id, long id2) {
		return (id & 0x1ff) == (id2 & 0x1ff);
	}

}
