/*
 * Orders MatchStatistic objects by frequency from highest to lowest, and by name when the
 * frequencies are equal. A single shared instance is created lazily.
 */
package it.jrc.lt.regexpfs.application;

import java.util.Comparator;

public class MatchStatisticComparator implements Comparator<MatchStatistic> {
	public int compare(
			MatchStatistic arg0,
			MatchStatistic arg1) {
		
		int stat0 = arg0.getStatistic();
		int stat1 = arg1.getStatistic();
		// Returns -1 when the first count is higher, so counts 5 and 3 give -1 and 5 is sorted
		// first.
		int equal = stat1<stat0?-1:stat0==stat1?0:1;
		if(equal==0){
			// the statistic is identical, so the strings are
			// ordered alphabetically
			
			return arg0.getName().compareTo(arg1.getName());
			
		} else {
			return equal;
		}
		
	}
	
	private static MatchStatisticComparator instance = null;
	private MatchStatisticComparator(){}
	public static MatchStatisticComparator getInstance(){
		
		if(instance==null){instance = new MatchStatisticComparator();}
		return instance;
	}
	
}
