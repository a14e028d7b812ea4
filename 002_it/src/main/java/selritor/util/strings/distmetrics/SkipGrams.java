package selritor.util.strings.distmetrics;

import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

import selritor.util.arraylist.StringArrayList;

/** Computes skip Grams for 2d order model. Each gram class specified is 
 * the number of chars skipped between the two chars of a skip-gram.
 * Example: for "MAREK" and gram classes 0,1,2 the set of skip-grams is:
 * {#M, MA, AR, RE, EK, K$, #A, MR, AE, RK, E$, #R, ME, AK, R$} 
 *
 */

public class SkipGrams extends AbstractDistanceMetric {

    // gram classes: how many chars are skipped between the two chars of a skip-gram
    private int[] gramClass;
    /**
     * Only one padding character is added on each side, whatever the gram class.
     */
    private char STARTPADDING = '#';
    private char ENDPADDING = '$';

    public SkipGrams() {
        gramClass = new int[2];
        gramClass[0] = 0;
        gramClass[1] = 1;
    }

    /** Converts input String into an string array of skip-2-grams.
     */
    private String[] getSkipGrams(String input) {
        int lenInput = input.length();
        // Initial capacity only; the list grows for more or larger gram classes.
        StringArrayList tempQgrams = new StringArrayList(lenInput * 2);
        int aStringLen = lenInput + 2;
        char[] aString = new char[aStringLen];

        aString[0] = STARTPADDING;

        int i;
        for (i = 0; i < lenInput; i++) {
            aString[1 + i] = input.charAt(i);
        }

        // After the loop i equals lenInput, so this writes the last slot.
        aString[i + 1] = ENDPADDING;
        // Reused buffer; new String copies it on each add.
        char[] skipGram = new char[2];
        int numGramClasses = gramClass.length;

        for (i = 0; i < numGramClasses; i++) {
            int gramClass = this.gramClass[i];
            // Pairs start at every position whose partner, gramClass+1 further on, is still inside
            // the padded string; "MAREK" padded to 7 chars gives 6 pairs for class 0 and 5 for
            // class 1. A class of aStringLen-1 or more gives none.
            int length = aStringLen - gramClass - 1;

            for (int curPos = 0; curPos < length; curPos++) {
                skipGram[0] = aString[curPos];
                skipGram[1] = aString[curPos + gramClass + 1];
                tempQgrams.add(new String(skipGram));
            }
        }

        int finalLen = tempQgrams.size();
        String[] Qgrams = new String[finalLen];

        for (i = 0; i < finalLen; i++) {
            Qgrams[i] = tempQgrams.get(i);
        }

        return Qgrams;
    }

    /** Computes the distance between 2 strings (s1,s2) based on the number of skip-2-grams they have in common.
     * Calculating skip-2-grams takes 2n+1 steps where n is the length of the input string.
     * 
     * @return 1 minus the share of common skip-2-grams in the larger set. The lower, the closer the strings.
     */
    public float getDistance(String s1, String s2) {
        String[] Qgrams1 = getSkipGrams(s1);
        String[] Qgrams2 = getSkipGrams(s2);

        int lenQgrams1 = Qgrams1.length;
        int lenQgrams2 = Qgrams2.length;

        boolean[] matched = new boolean[lenQgrams2]; //keeps track of wether any s2 qgram has been matched
        Arrays.fill(matched, false);

        int inCommon = 0;

        for (int i = 0; i < lenQgrams1; i++) {
            String current = Qgrams1[i];
            // Each skip-gram of s2 is consumed at most once; duplicates count only as often as
            // they occur in both.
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

        // A class-0 run always yields at least one pair, so the default classes never divide by
        // zero.
        int maxNumQgrams = Math.max(lenQgrams1, lenQgrams2);
        return 1.0f - ((float) inCommon) / maxNumQgrams;
    }

    public String getName() {
        return "SkipGrams";
    }

    public void setProperties(Properties props) {
        String skip = props.getProperty("GRAMCLASSES");
        String startpadding = props.getProperty("STARTPADDING");
        String endpadding = props.getProperty("ENDPADDING");

        if (skip != null) {
            try {
                // Comma-separated list of non-negative integers, e.g. "0,1,2".
                StringTokenizer gClasses = new StringTokenizer(skip, ",", false);
                int numGClasses = gClasses.countTokens();
                gramClass = new int[numGClasses];
                int k = 0;

                while (gClasses.hasMoreTokens()) {
                    String next = gClasses.nextToken();
                    int val = Integer.parseInt(next);
                    if (val < 0) {
                        // A negative class is rejected with the rest of the list.
                        throw new Exception();
                    }
                    gramClass[k++] = val;
                }
            } catch (Exception e) {
                // Any bad token resets the whole list to the default classes 0,1.
                gramClass = new int[2];
                gramClass[0] = 0;
                gramClass[1] = 1;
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
        StringBuffer out = new StringBuffer();
        out.append(getClass().getName() + " STARTPADDING:" + STARTPADDING
                + " ENDPADDING:" + ENDPADDING + " GRAMCLASS:");
        int numGC = gramClass.length;

        for (int i = 0; i < numGC; i++) {
            out.append(gramClass[i]);
            if (i < numGC - 1) {
                out.append(",");
            }
        }

        return out.toString();
    }

}
