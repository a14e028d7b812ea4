package it.jrc.geocoder;

import it.jrc.geoutils.GeoResource;
import it.jrc.matcher.MatchResult;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * Collects the gazetteer matches of one text as GeoResources keyed by place id; negative ids are
 * adjectives, zero ids are exceptions, positive ids are places. Exceptions are applied when the
 * places are read.
 */
public class GeocodeMatchResult implements MatchResult {

	private HashMap<Long, GeoResource> placeMap;
	private boolean verbose = true;
	private ArrayList<GeoResource> exceptions;
	private ArrayList<GeoResource> adjectives;

	public GeocodeMatchResult(boolean verb) {
		placeMap = new HashMap<Long, GeoResource>();
		verbose = verb;
	}

	public GeocodeMatchResult() {
		placeMap = new HashMap<Long, GeoResource>();
	}

	@Override
	public void addMatch(char[] data, int index, String word, int wordIndex, int charIndex) {
		// after the matched pattern: terminator, pattern length, record count, then 32-char records
		int infoIndex = index + 2;
		// The pattern length is read as a char value, and the pattern ends at index: with index 10
		// and length 4 it is chars 7 to 10.
		int patternLen = data[infoIndex++];
		String pattern = String.valueOf(data, index - patternLen + 1, patternLen);
		// The record count follows the length; infoIndex then points at the first 32-char record.
		int len = data[infoIndex++];
		for (int i = 0; i < len; i++) {
			String toparse = String.valueOf(data, infoIndex, 32);
			GeoResource gr = GeoResource.parseString(pattern, word, wordIndex, charIndex, toparse, verbose);
			if (gr.gid < 0) {
				addAdjective(gr, wordIndex, charIndex);
			} else if (gr.gid == 0) {
				if (exceptions == null) {
					exceptions = new ArrayList<GeoResource>();
				}
				exceptions.add(gr);
			} else {
				GeoResource place = placeMap.get(gr.gid);
				if (place == null) {
					// A place's first match starts both counts at one; later records for the same
					// id update this instance and are not stored.
					gr.count = 1;
					gr.internalCount = 1;
					placeMap.put(gr.gid, gr);
				} else {
					// Languages are merged even when the word position was already counted.
					place.lang.addAll(gr.lang);
					// the same place matched at another word counts once more
					if (!hasPosition(place.position, wordIndex)) {
						place.addMatch(word, wordIndex, charIndex, verbose);
						place.count++;
					}
					// a longer match gives the name; a name with '%' is always replaced
					if (place.name.indexOf("%") > -1 || place.match.length() <= gr.match.length()) {
						place.name = gr.name;
					}
				}
			}
			infoIndex += 32;
		}
	}

	/**
	 * Adjectives are merged by id like places, but a repeat counts only at a new char position,
	 * not a new word position.
	 */
	private void addAdjective(GeoResource gr, int wordIndex, int charIndex) {
		if (adjectives == null) {
			adjectives = new ArrayList<GeoResource>();
		}
		for (GeoResource adj : adjectives) {
			if (adj.gid == gr.gid) {
				adj.lang.addAll(gr.lang);
				if (!hasPosition(adj.cposition, charIndex)) {
					adj.addMatch(gr.match, wordIndex, charIndex, verbose);
					adj.count++;
				}
				return;
			}
		}
		gr.count = 1;
		gr.internalCount = 1;
		adjectives.add(gr);
	}

	/**
	 * Positions is a comma-separated list compared as whole strings, so 1 does not match 12; null
	 * has no positions.
	 */
	private static boolean hasPosition(String positions, int pos) {
		if (positions != null) {
			for (String p : positions.split(",")) {
				if (p.equals(Integer.toString(pos))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Drops the places matched by the same words as an exception of their language or of a
	 * default language.
	 */
	private void removeExceptions() {
		for (GeoResource exc : exceptions) {
			placeMap.values().removeIf(gr -> gr.match.equals(exc.match) && gr.wpos == exc.wpos
					&& (exc.hasDefaultLang() || gr.lang.equals(exc.lang)));
		}
		// Exceptions are removed once; any added by later matches are applied at the next read.
		exceptions = null;
	}

	@Override
	public void setWordCount(int n) {
	}

	/**
	 * Returns the map's live view, so later matches and exception removals show through it.
	 */
	public Collection<GeoResource> getAllPlaces() {
		if (exceptions != null) {
			removeExceptions();
		}
		return placeMap.values();
	}

	/**
	 * The adjectives of the default languages or of the given one, as elements of the place they
	 * refer to (an adjective's id negated is that place's id).
	 */
	public Vector<SimpleElement> getAdjectives(HashMap<Long, GeoResource> idmap, Integer lang) {
		Vector<SimpleElement> ret = new Vector<SimpleElement>();
		if (adjectives == null) {
			return ret;
		}
		for (GeoResource gr : adjectives) {
			if (!(gr.hasDefaultLang() || gr.lang.contains(lang))) {
				continue;
			}
			SimpleElement adj = gr.asSimpleElement();
			adj.setAttribute("id", Long.toString(-gr.gid));
			adj.addAttribute("adjective", "true");
			// Without an entry for the place the element has no coordinates or class.
			GeoResource res = idmap.get(-gr.gid);
			if (res != null) {
				adj.setAttribute("lat", Double.toString(res.lat));
				adj.setAttribute("lon", Double.toString(res.lon));
				adj.setAttribute("class", Integer.toString(res.cls));
			}
			ret.add(adj);
		}
		return ret;
	}
}
