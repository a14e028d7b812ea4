/*
 * Reduces a Ponderation table to one output per source string: for each left side, the target with
 * the lowest cost wins, and "$" means empty output. For example, "sch|sh" at 0.2 and "sch|s" at
 * 0.5 keep "sh". buildLookup then indexes the lengths of the source strings by their first
 * character, so a caller tries only those substring lengths.
 */
package org.dalritix.stringSim;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TransTable {
	
	private Ponderation _pond;
	private Map<String,String> _bestmatch;
	private Map<Character,Set<Integer>> _lookup;
	
	public TransTable(String file) throws IOException {
		_pond = new Ponderation(file);
		_bestmatch = new HashMap<String,String>();
		_lookup = new HashMap<Character,Set<Integer>>();
		HashMap<String,Float> value = new HashMap<String,Float>();
		for (String e: _pond.distC.keySet()) {
			float v = _pond.distC.get(e);
			String left = e.substring(0, e.indexOf('|'));
			String right = e.substring(e.indexOf('|') + 1);
			if (right.equalsIgnoreCase("$"))
				right = "";
			if (value.containsKey(left)) {
				float oldvalue = value.get(left);
				// Only a strictly smaller cost replaces the kept target, so on equal costs the
				// entry seen first in HashMap order stays.
				if (oldvalue > v) {
					value.put(left, v);
					_bestmatch.put(left, right);
				}
			} else {
				value.put(left, v);
				_bestmatch.put(left, right);
			}
		}
		buildLookup();
	}
	
	private void buildLookup() {
		// for each first letter, collect the lengths of the mappings starting with it
		Set<String> k = _bestmatch.keySet();
		for (String e: k) {
			Character c = e.charAt(0);
			if (!_lookup.containsKey(c))
				_lookup.put(c, new HashSet<Integer>());
			Set<Integer> s = _lookup.get(c);
			s.add(e.length());
		}
	}
	
	/**
	 * Null when no source string starts with c.
	 */
	public Set<Integer> lookup(char c) {
		if (_lookup.containsKey(c)) {			
			Set<Integer> s = _lookup.get(c);
			return s;
		} else
			return null;
	}
	public String bestMatch(char c) {
		return bestMatch(String.valueOf(c));
	}
	
	public String bestMatch(String s) {
		if (_bestmatch.containsKey(s))
			return _bestmatch.get(s);
		else
			return null;
	}
	
}
