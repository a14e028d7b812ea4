package selritor.util.strings.distmetrics;

import java.util.Arrays;
import java.util.Properties;

/** implements a distance metric PositionalQgrams: [0,1] -> 0:perfect matching 1: all mismatched (does not obey triangular inequality) 
 *
 * Given a string s and a number q, the set of positional q-grams of s includes all substrings of size q of s, together with their start positions in s. 
 * For example, if s = john, and q = 2, then 
 *    L = { (1, jo), (2, oh), (3, hn)} 
 * is the set of positional 2-grams of s.
 *  
 * We overload the notion of positional q-grams and use it here also to represent the set of positional q-grams. 
 * Given integer k >= 0, two positional q-grams (i,w) and (j , y) are matching iff
 *      |i - j | <= k and q-gram w and y are equal 
 * 
 */
public class PositionalQgrams extends AbstractDistanceMetric {

	private int q ; // Q value to use
	private int k ; // match if the position difference is at most K  
	private char STARTPADDING = '#';
	private char ENDPADDING = '$';
	
	
	private static class PositionalQGRAM {
		private String qgram;
		int position;
		
		public PositionalQGRAM() {
			qgram = null;
			position = 0;
		}
		
		public PositionalQGRAM(String qgram,int position) {
			this.qgram = qgram;
			this.position = position;
		}
		public void setQgram(String qgram) {
			this.qgram = qgram;
		}
		public void setPosition(int i) {
			this.position = i;
		}
		
		public int getPosition() {
			return this.position;
		}
		
		public String getQGram() {
			return this.qgram;
		}
		
		/**
		 * Compares only the q-gram text; the position window is enforced by getDistance itself.
		 */
		public boolean compatibleQgram(PositionalQGRAM pQ) {
			if(this.qgram.compareTo(pQ.qgram) != 0)
				return false;
			return true;
		}
		
		/**
		 * Text must be equal and positions at most k apart.
		 */
		public boolean compatible(PositionalQGRAM pQ,int k) {
			if(this.qgram.compareTo(pQ.qgram) != 0)
				return false;
			if(position>pQ.position) {
				if(position - pQ.position > k) {
					return false;	
				}				
			} else {
				if(pQ.position - position > k) {
					return false;
				}
			}
			return true;
		}
		
		public String toString() {
			return "(" + position + "," + qgram + ")" ;
		}
	}
	
	public PositionalQgrams() {
		super();
		q= 3;
		k= 1;
	}
	
	
	/**
	 * Pads q-1 start and q-1 end characters, giving lenInput + q - 1 q-grams whose position equals
	 * their array index.
	 */
	private final PositionalQGRAM[] getPositionalQGRAMS(String input) {
//	the length of the input string, = M.
		int lenInput = input.length();		
//		the length of the padded string S = M + 2*(q-1)
		int aStringLen = lenInput + 2 * (q-1);
//		positional q-grams for strings of length M + q - 1		
		int pQgramLen = lenInput + q-1;
		// Example: "john" with q 3 pads to "##john$$" of length 8 and yields 6 q-grams at
		// positions 0 to 5.
		PositionalQGRAM[] pQgrams = new PositionalQGRAM[pQgramLen];		
		char[] aString = new char[aStringLen];
		
		// start character padding
		for(int i = 0; i < q -1; i++) {
			aString[i]= STARTPADDING;
		}
		// copy input
		for(int i = 0; i < lenInput; i++) {
			aString[q-1+i]= input.charAt(i);
		}
		// end character padding
		for(int i = q-1+lenInput; i < aStringLen; i++) {
			aString[i]= ENDPADDING;
		}		
		
		// extract Q-GRAMS
		int curPos = 0;
		// Each q-gram starts at curPos, and the padded array always has room for q characters from
		// there.
		while(curPos < pQgramLen) {
			String term = new String(aString, curPos, q);
			PositionalQGRAM newPQ = new PositionalQGRAM(term, curPos);
			pQgrams[curPos] = newPQ;
			curPos++;
		}
		return pQgrams;
	}	

	/**
	 * Q-grams of s1 are matched greedily against unmatched q-grams of s2 at most k positions away,
	 * each s2 q-gram used once.
	 */
	public float getDistance(String s1, String s2) {
		
		PositionalQGRAM[] Qgrams1 = getPositionalQGRAMS(s1);
		PositionalQGRAM[] Qgrams2 = getPositionalQGRAMS(s2);
		
		int lenQgrams1 = Qgrams1.length;
		int lenQgrams2 = Qgrams2.length;
		
		boolean[] matched = new boolean[lenQgrams2];
		Arrays.fill(matched,false);
		
        int inCommon = 0;
        for(int i=0;i<lenQgrams1;i++) {
        	PositionalQGRAM current = Qgrams1[i];
        	int position = current.position;
        	// Positions equal indices in Qgrams2, so this window is clamped to its bounds.
        	int start = Math.max(position-k,0);
        	int end = Math.min(position + k,lenQgrams2-1);
        	for(int j=start ;j <=end;j++) {
        		// The first equal, still unmatched q-gram in the window is taken, not necessarily
        		// the closest.
        		if(!matched[j]) {
        			PositionalQGRAM comparedWith = Qgrams2[j];
        			if(current.compatibleQgram(comparedWith)) {
        				matched[j] =true;
        				inCommon++;
        				// only break out from inner loop
        				break;
        			}
        		}
        	}
        }
        // Dividing by the larger count makes any length difference raise the distance; two empty
        // strings give q-1 identical padding q-grams and distance 0.
        int maxNumQgrams = Math.max(lenQgrams1, lenQgrams2);
		return 1.0f - (float) inCommon / (float) maxNumQgrams ;
    }

    public String getName() {
    	return "PositionalQgrams" ;
    }

	public void setProperties(Properties props) {
		String q = props.getProperty("Q");
		String k = props.getProperty("K");
		String startpadding = props.getProperty("STARTPADDING");
		String endpadding = props.getProperty("ENDPADDING");
		if(q != null) {
			try {
				int qVal = Integer.parseInt(q);
				// Only positive q is accepted; k accepts zero, which requires equal positions.
				if(qVal >0)
				this.q = qVal ;
			} catch (Exception e) {
			}
		}
		if(k != null) {
			try {
				int kVal = Integer.parseInt(k);
				if(kVal >=0)
				this.k = kVal ;
			} catch (Exception e) {
			}
		}		
		// Padding characters are taken only from single-character values; other lengths are
		// ignored.
		if(startpadding != null && startpadding.length() == 1) {
			this.STARTPADDING = startpadding.charAt(0) ;
		}
		if(endpadding != null && endpadding.length() == 1) {
			this.ENDPADDING = endpadding.charAt(0) ;
		}
		
	}

	public String getConfiguration() {
		return getClass().getName() + ": Q:" + q + " K:" + k + " STARTPADDING:" + STARTPADDING + " ENDPADDING:" 
		+ ENDPADDING;
	}	
}
