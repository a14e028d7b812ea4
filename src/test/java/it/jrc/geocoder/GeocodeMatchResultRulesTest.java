/*
 * Builds a small gazetteer once for all tests and checks how GeocodeMatchResult turns the
 * matcher's hits into places and adjectives. The gazetteer is stored the way the matcher reads it.
 * build() fills the shared matcher, and each test collects into a fresh result. places() keys what
 * was found by gid, so sets of ids print in sorted order.
 */
package it.jrc.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.geoutils.GeoResource;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.SimpleElement;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** How GeocodeMatchResult reads the gazetteer records that the matcher hands it. */
public class GeocodeMatchResultRulesTest {

	static MatchWords matcher;
	/**
	 * Language codes handed to GeoResource; "Eu" maps to -1 and is used by the gid-0 Milan row.
	 */
	static HashMap<String, Integer> langmap = new HashMap<String, Integer>();

	@BeforeClass
	public static void build() throws Exception {
		langmap.put("en", 1);
		langmap.put("it", 2);
		langmap.put("Eu", -1);
		// The same gid appears under two names (Rome and Roma), Milan has a second row with gid 0,
		// and the adjective rows use a negative gid.
		String[] lines = { "16843373;Rome;41.89;12.48;1;en", "16843373;Roma;41.89;12.48;1;it",
				"16843885;Milan;45.46;9.19;2;en", "0;Milan;0;0;0;Eu", "-109;Italian;42.83;12.83;-1;en",
				"-109;italiano;42.83;12.83;-1;it", "16844000;Z&#0252;rich;47.37;8.54;2;en" };
		// as GeoMatcher stores them: a record count, then one 32-char record each
		Hashtable<String, StringBuilder> entries = new Hashtable<String, StringBuilder>();
		for (String line : lines) {
			GeoResource gr = new GeoResource(line, ";", langmap);
			StringBuilder sb = entries.get(gr.name);
			if (sb == null) {
				// The count char starts at 0 and is bumped once per row. Rome and Roma each end at
				// 1, while Milan ends at 2 with two hex records.
				entries.put(gr.name, sb = new StringBuilder().append((char) 0));
			}
			sb.setCharAt(0, (char) (sb.charAt(0) + 1));
			sb.append(gr.toHexString());
		}
		matcher = MatchWords.getInstance("h11GeocodeRules");
		matcher.init(entries);
	}

	/**
	 * Rows with the same gid collapse into one key, and the last one wins.
	 */
	static TreeMap<Long, GeoResource> places(GeocodeMatchResult result) {
		TreeMap<Long, GeoResource> ret = new TreeMap<Long, GeoResource>();
		for (GeoResource gr : result.getAllPlaces()) {
			ret.put(gr.gid, gr);
		}
		return ret;
	}

	@Test
	public void placeMatchedTwiceCountsTwiceWithBothPositions() {
		GeocodeMatchResult result = new GeocodeMatchResult();
		// Both names lead to gid 16843373, at character offsets 0 and 9.
		matcher.match("Rome and Roma", result);
		TreeMap<Long, GeoResource> found = places(result);
		assertEquals(1, found.size());
		GeoResource rome = found.get(16843373L);
		// One place counted twice, with both offsets and both languages (en and it) kept.
		assertEquals(2, rome.count);
		assertEquals("0,9", rome.cposition);
		assertEquals(2, rome.lang.size());
	}

	@Test
	public void aDecimalCharacterReferenceInTheGazetteerIsDecoded() {
		GeocodeMatchResult result = new GeocodeMatchResult();
		matcher.match("Z\u00fcrich", result);
		assertEquals("[16844000]", places(result).keySet().toString());
	}

	@Test
	public void exceptionDropsThePlaceOfTheSameWords() {
		GeocodeMatchResult result = new GeocodeMatchResult();
		// Milan's gid-0 "Eu" row removes Milan from the result, leaving only Rome.
		matcher.match("Milan and Rome", result);
		assertEquals("[16843373]", places(result).keySet().toString());
	}

	@Test
	public void adjectivesOfTheAskedLanguageOnly() {
		HashMap<Long, GeoResource> idmap = new HashMap<Long, GeoResource>();
		// The gazetteer rows carry -109 while this map is keyed by 109. The expected lat, 42.0,
		// comes from this record, not from the gazetteer's 42.83.
		GeoResource italy = new GeoResource("Italy");
		italy.gid = 109;
		italy.lat = 42.0;
		italy.lon = 12.0;
		italy.cls = -1;
		idmap.put(109L, italy);
		GeocodeMatchResult result = new GeocodeMatchResult();
		matcher.match("Italian food", result);
		// An adjective hit is not reported as a place.
		assertTrue(places(result).isEmpty());
		Vector<SimpleElement> en = result.getAdjectives(idmap, 1);
		assertEquals(1, en.size());
		assertEquals("Italian", en.get(0).getValue());
		assertEquals("109", en.get(0).getAttributeValue("id"));
		assertEquals("42.0", en.get(0).getAttributeValue("lat"));
		assertEquals("true", en.get(0).getAttributeValue("adjective"));
		// Language 2 gives nothing because the text matched only the English form, and a null
		// language gives nothing either.
		assertTrue(result.getAdjectives(idmap, 2).isEmpty());
		assertTrue(result.getAdjectives(idmap, null).isEmpty());
	}
}
