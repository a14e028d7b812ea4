/*
 * Converts text between scripts using one cached TransTable per "source|target" pair. init loads
 * the table from "matrix-<source>-<target>.txt" in the tables directory, and the absolute path
 * makes Ponderation read it as a file. init must run for a pair before translit, which otherwise
 * returns the input in brackets. translit scans greedily, replacing the longest source string with
 * a best match at each position.
 */
package org.dalritix.stringSim;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class Transliteration {

	private String _tablesdir;
	private Map<String,TransTable> _mtables;

	public Transliteration(String dir) {
		_tablesdir = dir;
		_mtables = new HashMap<String,TransTable>(); 
	}

	public void init(String sourceScript, String targetScript) throws IOException {
		
		if (!_mtables.containsKey(sourceScript + "|" + targetScript)) {
			TransTable tt = new TransTable((new File(_tablesdir,"matrix-" + sourceScript + "-" + targetScript + ".txt")).getAbsolutePath());
			_mtables.put(sourceScript + "|" + targetScript, tt);
		}
	}

	public String translit(String sourceScript, String sourceString, String targetScript) {
		// keep case
		TransTable tt = _mtables.get(sourceScript + "|" + targetScript);
		if (tt == null)
			return "[" + sourceString + "]";
		String result = "";
		// The appended space is translated like any other character, and the last character of the
		// result is dropped at the end.
		String source = sourceString + " ";
		boolean returnNotMatch = false; 
		int sl = source.length();
		for (int i = 0; i < sl; i++) {
			char sc = source.charAt(i);
			Set<Integer> t = tt.lookup(sc);			
			if (t == null) {
				// did not find any substitution starting with this character
				String m = tt.bestMatch(sc);
				// returnNotMatch stays false, so a character without a match is copied unchanged.
				result = result + ((m==null)?(returnNotMatch?"["+sc+"]":sc):m);
			} else {
				int found = -1;
				String bsubs = "[null]";
				for (int k:t) {
					// take the longest match
					if ((i+k-1)<sl) {
						String substring = source.substring(i,i+k);
						String subs = tt.bestMatch(substring);
						if (subs != null && k > found) {
							found = k;
							bsubs = subs;
						}
					}					
				}
				if (found >= 0) {
					i+= found-1;
					result +=bsubs;
				} else
				   result += returnNotMatch?"["+sc+"]":sc;
			}
		}
		if (result.length()>0)
			return result.substring(0,result.length()-1);
		else
			return result;
	}
}
