/*
 * Builds a suffix array and its longest-common-prefix (LCP) array for one string, created only
 * through createInstance. The constructor sorts suffix start positions with a three-way character
 * quicksort, using insertion sort on small ranges, then fills LCP from the finished order, so
 * sorting must come first. Accessors return -1 for indices outside the text. main prints a sample
 * table and runs longest-common-substring examples between two texts in both argument orders.
 */
package selritor.util.suffixarray;

import selritor.util.strings.StringFunctions;
import selritor.util.strings.distmetrics.AbstractDistanceMetric;

public class SuffixArray {
	
	/**
	 * Ranges with hi <= lo + 5, so at most six suffixes, go straight to insertion sort.
	 */
	private static final int CUTOFF =  5;   // cutoff to insertion sort
	private final char[] text;
    private final int[] SA;
    private final int[] LCP;
    private final int N;
    /**
     * Returned by getSA and getLCP when the index is outside 0..N-1.
     */
    private static final int UNDEFINED = -1;	
	
	private SuffixArray(String text) {
        N = text.length();
        SA = new int[N];
        LCP = new int[N];        
        this.text = text.toCharArray();
        for (int i = 0; i < N; i++)
            SA[i] = i;
        // Sorts the whole array from the first character; computeLcp reads the resulting order, so
        // it must run afterwards.
        sortSuffixes(0, N - 1, 0);
        computeLcp();
    } 

	/**
	 * Visits suffixes in text order and compares each with the suffix just before it in sorted
	 * order. LCP[0] is never written and stays 0.
	 */
	private void computeLcp() {
		int[] invSA = new int[N];
		for (int i = 0; i < N; i++) {
			invSA[SA[i]] = i;
		}		
		int len = 0;
		for (int i = 0; i < N; i++) {
			if (invSA[i] > 0) {// not first in lexicographic order
				int k = SA[invSA[i]-1];
				// len starts from the previous suffix's match, which skips characters already
				// known to be equal.
				for (; (i+len < N) && (k+len < N) && (text[i+len]) == (text[k+len]); len++);
				LCP[invSA[i]] = len;
				// Dropping one character from the front of the previous suffix keeps at least
				// len-1 matching characters, so the next scan resumes there instead of at 0.
				if (len > 0) len--;
			}
		}
	}
	
	// dth character of the suffix starting at i, or '\0' past the end of the text
	private char charAt(int i, int d) {
		// '\0' is the smallest char value, so a suffix that has ended sorts before every longer
		// suffix sharing its prefix.
		return (i + d < N) ? text[i + d] : '\0';
	}
	
	/**
	 * 3-way string quicksort lo..hi starting at dth character
	 * @param lo
	 * @param hi
	 * @param d
	 */
    private void sortSuffixes(int lo, int hi, int d) { 
        
        // cutoff to insertion sort for small subarrays
        if (hi <= lo + CUTOFF) {
            insertion(lo, hi, d);
            return;
        }
        
        int lt = lo, gt = hi;
        // The pivot is the d-th character of the first suffix in the range.
        char v = charAt(SA[lo], d);
        int i = lo + 1;
        while (i <= gt) {
            char t = charAt(SA[i], d);
            // Smaller characters swap into the lower block and larger ones into the upper block;
            // equal ones stay in the middle between lt and gt.
            if (t < v) {exch(lt++, i++); }
            else if (t > v) { exch(i, gt--); }
            else              i++;
        }
        
        // a[lo..lt-1] < v = a[lt..gt] < a[gt+1..hi].
        sortSuffixes(lo, lt-1, d);
        // The middle block shares its first d+1 characters, so it is sorted on the next character.
        // When v is '\0', these suffixes have ended and nothing is left to compare.
        if (v > '\0') sortSuffixes(lt, gt, d+1);
        sortSuffixes(gt+1, hi, d);
    }

    // sort from a[lo] to a[hi], starting at the dth character
    private void insertion(int lo, int hi, int d) {
        for (int i = lo; i <= hi; i++)
            for (int j = i; j > lo && less(SA[j], SA[j-1], d); j--)
                exch(j, j-1);
    }

    // is text[i+d..N) < text[j+d..N) ?
    private boolean less(int i, int j, int d) {
        // A suffix is never less than itself, which keeps insertion sort from swapping equal
        // entries.
        if (i == j) return false;
        i = i + d;
        j = j + d;
        while ( (i < N) && (j < N)) {
            if (text[i] < text[j]) return true; 
            if (text[i] > text[j]) return false;
            i++;
            j++;
        }        
        // Both indices advanced equally, so i > j means the i suffix reached the end first. It is
        // then a proper prefix of the other suffix.
        if ( i > j) return true; // larger text is greater than its prefix(s)
        return false;
    }

    // exchange a[i] and a[j]
    private void exch(int i, int j) {
        int swap = SA[i];
        SA[i] = SA[j];
        SA[j] = swap;
    }
    
    public static SuffixArray createInstance(String text) {
    	return new SuffixArray( text );
    }
    
    @Override
    public String toString() {    	
    	// Each row holds the row index, the suffix starting at that index, the sorted start SA[i],
    	// the suffix at that start, and LCP[i].
    	StringBuffer s = new StringBuffer();    	
    	int len = N;
    	String text = new String(this.text);
    	for (int i = 0; i < len; i++) {
    		s.append(i);
    		s.append("\t");
    		s.append(text.substring(i));
    		s.append("\t");
    		s.append(SA[i]);
    		s.append("\t");
    		s.append(text.substring(SA[i]));
    		s.append("\t");
    		s.append(LCP[i]);
    		s.append(System.lineSeparator());
    	}
    	
    	return s.toString();
    }
    
    public int getLength(){
    	return N;
    }    
    
	public int getSA(int i){
		return (i>=0 && i < N) ? SA[i] : UNDEFINED;
	}
	
	public int getLCP(int i){
		return (i>=0 && i < N) ? LCP[i] : UNDEFINED;
	}
    
    public static void main(String[] args){
    	String myText  = "acaaacatat$";
    	SuffixArray sa = SuffixArray.createInstance(myText);
    	System.out.println(sa.toString());
    	
    	String text1 = "French investigators grill suspect in Louvre attack "
    					+ "PARIS - French investigators began questioning Sunday "
    					+ "a suspect in the attack on soldiers at the Louvre "
    					+ "Museum in Paris, but the man refused to speak, "
    					+ "a judicial source said. The suspect, believed to "
    					+ "be an Egyptian national, was shot in the stomach "
    					+ "and seriously wounded after lunging at the soldiers "
    					+ "with two machetes on Friday.";
    	
    	String text2 = "Louvre attack suspect refuses to talk during "
    					+ "police grilling The suspected Louvre Museum attacker "
    					+ "refused to talk to French police during two rounds of "
    					+ "questioning on Sunday, a judicial source said. The "
    					+ "man, believed to be an Egyptian national, was shot "
    					+ "in the stomach and seriously wounded after lunging "
    					+ "at soldiers with two machetes on Friday.";    	 
    	
    	
    	sa = SuffixArray.createInstance(text1 + "$" + text2 + "%");
    	StringFunctions.CommonSubstringInfo csi = 
    		StringFunctions.LongestCommonSubstringWithSuffixArray(text1, text2, 3);
    	
    	    	
    	// Each printed substring is taken from its start position in that text plus the shared
    	// length.
    	if(csi.getLength() > 0){
    		System.out.println(text1.substring(csi.getFirstStringStart(), csi.getFirstStringStart()+csi.getLength()));    	
        	System.out.println(text2.substring(csi.getSecondStringStart(), csi.getSecondStringStart()+csi.getLength()));
        	
    	}
    	
    	// With the arguments swapped, the first start refers to text2 and the second to text1.
    	csi = 
        		StringFunctions.LongestCommonSubstringWithSuffixArray(text2, text1, 3);

        	
        	if(csi.getLength() > 0){
        		System.out.println(text2.substring(csi.getFirstStringStart(), csi.getFirstStringStart()+csi.getLength()));    	
            	System.out.println(text1.substring(csi.getSecondStringStart(), csi.getSecondStringStart()+csi.getLength()));
            	
        	}
        	
        	AbstractDistanceMetric s = AbstractDistanceMetric.getInstance("CommonZones");
        	s.getDistance(text1, text2);
        	s.getDistance(text2, text1);
    	
    }
}
