/*
 * Pairs a matched text with its occurrence count; toString renders "name count", the line format
 * written by ComputeMatchesAndStatistics.
 */
package it.jrc.lt.regexpfs.application;

public class MatchStatistic {
	
	private String name;
	private int stat;
	public String getName() {
		return name;
	}	

	public int getStatistic() {
		return stat;
	}	

	public void setName(String s) {
		name = ((s != null) ? s : null);
	}

	public void setStatistic(int x) {
		stat = x;
	}

	public MatchStatistic (String s,int x) {
		setName(s);
		setStatistic(x);
	}
	
	public MatchStatistic() {
		name = null;
		stat = 0;
	}

	public String toString(){
		return name + " " + stat;
	}
		
}
