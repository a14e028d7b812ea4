package selritor.util.strings.distmetrics;

import java.util.Properties;

import selritor.util.strings.StringFunctions;

public class LongestCommonSubstrings extends AbstractDistanceMetric {

    /**
     * The minimum length of Longest Common Substrings taken
     * into account.
     */
    private int minLenOfLCS;

    public LongestCommonSubstrings() {
        minLenOfLCS = 3;
    }

    /**
     * Computes sum of lengths of the longest common substrings, found repeatedly
     * after removing each one from both strings, as long as they are at least minLenOfLCS long.
     * @param s1 the first string
     * @param s2 the second string
     * @return sum of lengths of the common substrings found
     */
    private int computeLongestCommonSubstrings(String s1, String s2) {

        int lenS1 = s1.length();
        int lenS2 = s2.length();

        // Recursion stops once either remainder is shorter than minLenOfLCS or the longest common
        // substring found is shorter.
        if ((lenS1>=minLenOfLCS)&&(lenS2>=minLenOfLCS)) {
            String lcs = StringFunctions.LongestCommonSubstring(s1,s2);
            int lenLcs = lcs.length();
            if (lenLcs<minLenOfLCS) return 0;

            // s1 contains always lcs
            int start = s1.indexOf(lcs);
            // Removing the substring from both strings prevents the same characters being counted
            // twice in later rounds.
            String newS1 = s1.substring(0,start)+s1.substring(start+lenLcs);

            // also s2 contains lcs
            start = s2.indexOf(lcs);
            String newS2 = s2.substring(0,start)+s2.substring(start+lenLcs);

            // Example with minimum length 3: "abcdefxyz" vs "xyzabcdef" yields "abcdef" (6) then
            // "xyz" (3), total 9.
            return lenLcs+computeLongestCommonSubstrings(newS1,newS2);
        }
        return 0;

    }

    /**
     * Returns normalized distance between strings s1 and s2 (normalized means
     * that the maximum and minimum values are 1.0 and 0.0, respectively) based on the
     * length of Longest Common Substrings.
     *
     * @param s1 the first string
     * @param s2 the second string
     * @return the distance between s1 and s2. The minimum and maximum values of this metric are 0.0 and 1.0, respectively.
     *          If s1 and s2 are the same and at least MINLEN long, 0.0 is returned.
     */
    @Override
    public float getDistance(String s1, String s2) {
        int lcs = computeLongestCommonSubstrings(s1, s2);

        int lenS1 = s1.length();
        int lenS2 = s2.length();
        int maxLen = (lenS1 > lenS2) ? lenS1: lenS2;

        // Normalized by the longer string; two empty strings give 0/0 and the result is NaN.
        return (1.0f-(float) lcs / maxLen);
    }

    @Override
    public String getName() {
        return "LongestCommonSubstrings";
    }

    @Override
    public void setProperties(Properties props) {
        String minLen = props.getProperty("MINLEN");
        if (minLen != null) {
            try {
                int minLenVal = Integer.parseInt(minLen);
                if (minLenVal > 0) {
                    minLenOfLCS = minLenVal;
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public String getConfiguration() {
        return this.getClass().getName()+": MINLEN:"+minLenOfLCS;
    }
}
