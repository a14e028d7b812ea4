/*
 * Counts how often source and target units get aligned, in one shared map keyed "a|b", where '$'
 * marks a gap. alignPath pairs '/'-separated segments by position. Align and Align2 lowercase both
 * strings and walk them greedily: Align compares characters for equality, and Align2 treats
 * characters as matching when their Ponderation distance is below 0.75. The map is never cleared,
 * so counts add up across calls, and every call returns that same map.
 */
package org.dalritix.stringSim;

import java.util.HashMap;

public class Align
{
	// alignment
	private HashMap<String, Integer> align = new HashMap<String, Integer>();
	private Ponderation d;
	/**
	 * Limits the stderr echo in alignPath to its first ten calls.
	 */
	private int count = 0;

	public Align()
	{
		d= new Ponderation("dists.dat");
	}

	public Align(Ponderation userPonderation)
	{
		d=userPonderation;
	}
	
	private float Minimum (float a, float b, float c)
	{
		float mi = a;
		if (b < mi)
			mi = b;
		if (c < mi)
			mi = c;
		return mi;
	}
	
	private void add(char s, char t)
	{
		// For example, add('a','$') stores "a|$" with count 1, and each repeat of the pair adds
		// one.
		String key = "" + s + "|" + t;
		if (align.containsKey(key))
		{
			align.put(key, align.get(key) + 1);
		}
		else
		{
			align.put(key, 1);
		}
	}

	private void add(String s, String t)
	{
		String key = "" + s + "|" + t;
		if (align.containsKey(key))
		{
			align.put(key, align.get(key) + 1);
		}
		else
		{
			align.put(key, 1);
		}
	}
	
	public HashMap<String, Integer> alignPath (String s, String t)
	{
		if(count++<10)System.err.println(s+" - "+t);
		String[] ts = s.split("/");
		String[] tt = t.split("/");
		int ii = 0;
		int ij = 0;
		// A leading '/' leaves an empty first segment, which becomes '$', so "/a/b" gives $, a, b.
		if (ts[0].equals(""))
			ts[0] = "$";
		if (tt[0].equals(""))
			tt[0] = "$";
		// Pairs segments by index over the source; a target with fewer segments is padded with
		// '$', extra target segments are ignored.
		for (int i = 0; i < ts.length; i++)
		{
			add(ts[i], i < tt.length ? tt[i] : "$");
		}
		return (align);
	}

	public void alignChars (char[] s, char[] t, int si, int ti, int sl, int tl)
	{
		if (si >= sl || ti >= tl)
			return;
		// Greedy one-character lookahead. For s="ac" and t="abc", 'a' matches. Then 'c' differs
		// from 'b' but equals t[2], so the pairs $|b and c|c are added.
		if (s[si] == t[ti])
		{
			add(s[si],t[ti]);
			alignChars(s, t, si + 1, ti + 1, sl, tl);
		}
		else if (ti < tl - 1 && s[si] == t[ti + 1])
		{
			add('$',t[ti]);
			add(s[si], t[ti + 1]);
			alignChars(s, t, si + 1, ti + 2, sl, tl);
		}
		else if (si < sl - 1 && s[si + 1] == t[ti])
		{
			add(s[si], '$');
			add(s[si + 1], t[ti]);
			alignChars(s, t, si + 2, ti + 1, sl, tl);
		}
		else
		{
			add(s[si],t[ti]);
			alignChars(s, t, si + 1, ti + 1, sl, tl);
		}
	}

	public void alignChars2 (char[] s, char[] t, int si, int ti, int sl, int tl)
	{
		float threshold=(float)0.75;
		float sum=(float)0.0;
		if (si >= sl || ti >= tl)
			return;
		if (si<sl && ti<tl && d.distTwoChars(s[si],t[ti])<threshold)
		{
			add(s[si],t[ti]);
			alignChars2(s, t, si + 1, ti + 1, sl, tl);
		}
		else if (ti < tl - 1 && d.distTwoChars(s[si], t[ti + 1])<threshold)
		{
			add('$',t[ti]);
			add(s[si], t[ti + 1]);
			alignChars2(s, t, si + 1, ti + 2, sl, tl);
		}
		else if (si < sl - 1 && d.distTwoChars(s[si + 1], t[ti])<threshold)
		{
			add(s[si], '$');
			add(s[si + 1], t[ti]);
			alignChars2(s, t, si + 2, ti + 1, sl, tl);
		}
		else
		{
			add(s[si],t[ti]);
			alignChars2(s, t, si + 1, ti + 1, sl, tl);
		}
	}
	public HashMap<String, Integer> Align (String s, String t)
	{
		char[]sc = s.toLowerCase().toCharArray();
		char[]tc = t.toLowerCase().toCharArray();
		alignChars (sc, tc, 0, 0, s.length(), t.length());
		return (align);
	}

	public HashMap<String, Integer> Align2 (String s, String t)
	{
		char[]sc = s.toLowerCase().toCharArray();
		char[]tc = t.toLowerCase().toCharArray();
		alignChars2 (sc, tc, 0, 0, s.length(), t.length());
		return (align);
	}
}
