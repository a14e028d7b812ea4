/*
 * Measures string distance by the share of padded q-grams two strings have in common, with no
 * regard to where each q-gram occurs. getQGRAMS pads each string and slices it into overlapping
 * q-grams, and getDistance counts the shared ones and divides by the larger count. q and the
 * padding chars are set by the constructor and setProperties.
 */
package selritor.util.strings.distmetrics;

import java.util.Arrays;
import java.util.Properties;

public class Qgrams extends AbstractDistanceMetric {
    /**
     * q-gram length, default 3, kept above 0 by setProperties.
     */
    private int q;
    private char STARTPADDING = '#';
    private char ENDPADDING = '$';

    public Qgrams() {
        q = 3; // default Q
    }

    /** Converts input String into an string array of q-grams.
     */
    private String[] getQGRAMS(String input) {
        int lenInput = input.length();
        int aStringLen = lenInput + 2 * (q - 1);
        // Padding with q-1 chars on each side gives input length plus q minus 1 q-grams. An empty
        // input yields q-1 q-grams made of padding alone.
        int QgramLen = lenInput + q - 1;
        String[] Qgrams1 = new String[QgramLen];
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

        for (int curPos = 0; curPos < QgramLen; curPos++) {
            Qgrams1[curPos] = new String(aString, curPos, q);
        }

        return Qgrams1;
    }

    /** Computes the distance between 2 strings (s1,s2) based on the number of q-grams they have in common.
     * 
     * @return 1 minus the share of common q-grams in the larger q-gram set. The lower, the closer the strings.
     */
    public float getDistance(String s1, String s2) {
        String[] Qgrams1 = getQGRAMS(s1);
        String[] Qgrams2 = getQGRAMS(s2);

        int lenQgrams1 = Qgrams1.length;
        int lenQgrams2 = Qgrams2.length;

        boolean[] matched = new boolean[lenQgrams2]; //keeps track of wether any s2 qgram has been matched
        Arrays.fill(matched, false);

        int inCommon = 0;

        // Each s1 q-gram claims the first unmatched equal s2 q-gram anywhere in the array. A
        // repeated q-gram therefore counts only as often as it occurs in both strings.
        for (int i = 0; i < lenQgrams1; i++) {
            String current = Qgrams1[i];
            for (int j = 0; j < lenQgrams2; j++) {
                if (!matched[j]) {
                    String comparedWith = Qgrams2[j];
                    if (current.compareTo(comparedWith) == 0) {
                        matched[j] = true;
                        inCommon++;
                        break;
                    }
                }
            }
        }

        // Example with q 3: "abc" and "abd" share "##a" and "#ab" out of 5 q-grams each, giving 1
        // - 2/5 = 0.6.
        int maxNumQgrams = Math.max(lenQgrams1, lenQgrams2);
        return 1.0f - ((float) inCommon) / maxNumQgrams;
    }

    public String getName() {
        return "Qgrams";
    }

    /**
     * A missing, unparsable or non-positive Q, and a padding string not exactly one char long, are
     * ignored.
     */
    public void setProperties(Properties props) {
        String q = props.getProperty("Q");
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

        if ((startpadding != null) && (startpadding.length() == 1)) {
            STARTPADDING = startpadding.charAt(0);
        }

        if ((endpadding != null) && (endpadding.length() == 1)) {
            ENDPADDING = endpadding.charAt(0);
        }
    }

    public String getConfiguration() {
        return getClass().getName() + ": Q:" + q + " STARTPADDING:"
                + STARTPADDING + " ENDPADDING:" + ENDPADDING;
    }
}
