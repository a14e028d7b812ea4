/*
 * Measures string distance from padded q-grams. A q-gram of the first string counts as shared only
 * when an equal, still unmatched q-gram of the second lies at most k indexes away.
 * getPositionalQGRAMS slices each padded string into q-grams whose position equals their array
 * index, and getDistance pairs them greedily in first-string order. q, k and the padding chars are
 * instance state, set by the constructor and setProperties and read on every call.
 */
package selritor.util.strings.distmetrics;

import java.util.Arrays;
import java.util.Properties;

public class PositionalQgrams extends AbstractDistanceMetric {
    /**
     * q-gram length, default 3, kept above 0 by setProperties.
     */
    private int q;
    /**
     * Largest index difference allowed between paired q-grams, default 1, never set below 0.
     */
    private int k;
    private char STARTPADDING = '#';
    private char ENDPADDING = '$';

    public PositionalQgrams() {
        q = 3;
        k = 1;
    }

    /** A q-gram together with its position in the padded input string.
     */
    private static class PositionalQGRAM {
        private String qgram;
        int position;

        public PositionalQGRAM() {
            qgram = null;
            position = 0;
        }

        public PositionalQGRAM(String qgram, int position) {
            this.qgram = qgram;
            this.position = position;
        }

        public void setQgram(String qgram) {
            this.qgram = qgram;
        }

        public void setPosition(int i) {
            position = i;
        }

        public int getPosition() {
            return position;
        }

        public String getQGram() {
            return qgram;
        }

        public boolean compatibleQgram(PositionalQGRAM pQ) {
            if (qgram.compareTo(pQ.qgram) != 0) {
                return false;
            }
            return true;
        }

        /**
         * True when the texts are equal and the positions differ by at most k, e.g. positions 2
         * and 3 with k 1.
         */
        public boolean compatible(PositionalQGRAM pQ, int k) {
            if (qgram.compareTo(pQ.qgram) != 0) {
                return false;
            }

            if (position > pQ.position) {
                if ((position - pQ.position) > k) {
                    return false;
                }
            } else {
                if ((pQ.position - position) > k) {
                    return false;
                }
            }
            return true;
        }

        public String toString() {
            return "(" + position + "," + qgram + ")";
        }
    }

    private final PositionalQGRAM[] getPositionalQGRAMS(String input) {
        int lenInput = input.length();
        // q-1 pad chars go on each side, so "ab" with q 3 becomes "##ab$$" and yields "##a",
        // "#ab", "ab$", "b$$" at positions 0 to 3. An empty input still yields q-1 q-grams made of
        // padding alone.
        int aStringLen = lenInput + 2 * (q - 1);
        int pQgramLen = lenInput + q - 1;
        PositionalQGRAM[] pQgrams = new PositionalQGRAM[pQgramLen];
        char[] aString = new char[aStringLen];

        for (int i = 0; i < q - 1; i++) {
            aString[i] = STARTPADDING;
        }

        for (int i = 0; i < lenInput; i++) {
            aString[q - 1 + i] = input.charAt(i);
        }

        for (int i = q - 1 + lenInput; i < aStringLen; i++) {
            aString[i] = ENDPADDING;
        }

        for (int curPos = 0; curPos < pQgramLen; curPos++) {
            String term = new String(aString, curPos, q);
            PositionalQGRAM newPQ = new PositionalQGRAM(term, curPos);
            pQgrams[curPos] = newPQ;
        }

        return pQgrams;

    }

    /** Computes the distance between 2 strings (s1,s2) based on the number of q-grams
     * they have in common, where a q-gram of s1 only matches a q-gram of s2 at most K positions away.
     * 
     * @return 1 minus the share of common q-grams in the larger q-gram set. The lower, the closer the strings.
     */
    public float getDistance(String s1, String s2) {
        PositionalQGRAM[] Qgrams1 = getPositionalQGRAMS(s1);
        PositionalQGRAM[] Qgrams2 = getPositionalQGRAMS(s2);

        int lenQgrams1 = Qgrams1.length;
        int lenQgrams2 = Qgrams2.length;

        boolean[] matched = new boolean[lenQgrams2]; //keeps track of wether any s2 qgram has been matched
        Arrays.fill(matched, false);

        int inCommon = 0;

        // A marked s2 entry is skipped from then on, so no s2 q-gram is counted twice and inCommon
        // stays within the shorter array's length.
        for (int i = 0; i < lenQgrams1; i++) {
            PositionalQGRAM current = Qgrams1[i];
            int position = current.position;
            // The window is clipped to Qgrams2's indices. When s2 has too few q-grams, start
            // exceeds end and the inner loop does nothing.
            int start = Math.max(position - k, 0);
            int end = Math.min(position + k, lenQgrams2 - 1);

            for (int j = start; j <= end; j++) {
                if (!matched[j]) {
                    PositionalQGRAM comparedWith = Qgrams2[j];
                    if (current.compatibleQgram(comparedWith)) {
                        matched[j] = true;
                        inCommon++;
                        break;
                    }
                }
            }
        }

        // Example with q 3: "abc" has 5 q-grams and "xabc" has 6. "abc", "bc$" and "c$$" each sit
        // one index later in s2, so k 1 gives 1 - 3/6 = 0.5, while k 0 gives 1.0.
        int maxNumQgrams = Math.max(lenQgrams1, lenQgrams2);
        return 1.0f - ((float) inCommon) / maxNumQgrams;
    }

    public String getName() {
        return "PositionalQgrams";
    }

    /**
     * A missing, unparsable or out-of-range Q or K, or a padding value not exactly one char long,
     * leaves the current setting unchanged.
     */
    public void setProperties(Properties props) {
        String q = props.getProperty("Q");
        String k = props.getProperty("K");
        String startpadding = props.getProperty("STARTPADDING");
        String endpadding = props.getProperty("ENDPADDING");

        if (q != null) {
            try {
                int qVal = Integer.parseInt(q);
                if (qVal > 0) {
                    this.q = qVal;
                }
            } catch (Exception e) {
            }
        }

        if (k != null) {
            try {
                int kVal = Integer.parseInt(k);
                if (kVal >= 0) {
                    this.k = kVal;
                }
            } catch (Exception e) {
            }
        }

        if ((startpadding != null) && (startpadding.length() == 1)) {
            STARTPADDING = startpadding.charAt(0);
        }

        if ((endpadding != null) && (endpadding.length() == 1)) {
            ENDPADDING = endpadding.charAt(0);
        }
    }

    public String getConfiguration() {
        return getClass().getName() + ": Q:" + q + " K:" + k + " STARTPADDING:"
                + STARTPADDING + " ENDPADDING:" + ENDPADDING;
    }

}
