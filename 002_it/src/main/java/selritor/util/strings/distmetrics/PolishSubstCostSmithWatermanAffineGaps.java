package selritor.util.strings.distmetrics;

/**
 * Substitution cost that can be passed to SmithWatermanAffineGaps metric.  
 * It keeps a table of characters which characterize very specific Polish 
 * substitution errors.   
 */

public class PolishSubstCostSmithWatermanAffineGaps extends
        AbstractSubstitutionCost {
    /**
     * Scores, not costs: higher means more similar, and getMaxCost/getMinCost return the highest
     * and lowest of these.
     */
    private static final int EXACT_MATCH_SCORE = 5;
    private static final int APPROX_MATCH_SCORE = +3;
    private static final int MISMATCH_SCORE = -3;

    // VECTORS CONTAINING CHARACTERS BETWEEN WHICH APPROXIMATE MATCHING SHOULDE BE PERFORMED  
    private char[][] approxChars;

    /**
     * Each row is one group of interchangeable characters; a character may sit in several rows
     * ('c' is in rows 1, 5 and 6), so 'k' and 't' both approximate 'c' but not each other.
     */
    private void constructApproxCharsTables() {
        int len = 8;
        approxChars = new char[len][];

        approxChars[0] = new char[9];
        approxChars[0][0] = 'a';
        approxChars[0][1] = 'e';
        approxChars[0][2] = 'i';
        approxChars[0][3] = 'o';
        approxChars[0][4] = 'u';
        approxChars[0][5] = 'ą';
        approxChars[0][6] = 'ę';
        approxChars[0][7] = 'ó';
        approxChars[0][8] = 'y';

        approxChars[1] = new char[2];
        approxChars[1][0] = 'c';
        approxChars[1][1] = 'ć';

        approxChars[2] = new char[2];
        approxChars[2][0] = 's';
        approxChars[2][1] = 'ś';

        approxChars[3] = new char[2];
        approxChars[3][0] = 'l';
        approxChars[3][1] = 'ł';

        approxChars[4] = new char[2];
        approxChars[4][0] = 'n';
        approxChars[4][1] = 'ń';

        approxChars[5] = new char[2];
        approxChars[5][0] = 'k';
        approxChars[5][1] = 'c';

        approxChars[6] = new char[2];
        approxChars[6][0] = 't';
        approxChars[6][1] = 'c';

        approxChars[7] = new char[2];
        approxChars[7][0] = ',';
        approxChars[7][1] = '.';

    }

    public PolishSubstCostSmithWatermanAffineGaps() {
        super();
        constructApproxCharsTables();
    }

    /** Gets replacement cost of char c1 at position i in s with c2 at pos j in t.  
     * Returns 5 for an exact match, 3 for characters from the same group of
     * approximately similar chars, and -3 otherwise (also for positions out of range).
     * @param s - first string
     * @param i - position in first string
     * @param t - second string
     * @param j - position in second string
     * @return the substitution cost for given chars.
     */
    public float getCost(String s, int i, String t, int j) {
        int lenS = s.length();
        int lenT = t.length();
        // Out-of-range positions score as a mismatch instead of throwing.
        if (lenS <= i || i < 0) {
            return MISMATCH_SCORE;
        }
        if (lenT <= j || j < 0) {
            return MISMATCH_SCORE;
        }

        char c1 = s.charAt(i);
        char c2 = t.charAt(j);

        if (c1 == c2) {
            return EXACT_MATCH_SCORE;
        }

        // Rows are scanned in order and the first row holding both characters decides; every row
        // gives the same score, so order does not change the result.
        int len = approxChars.length;
        for (int k = 0; k < len; k++) {
            boolean c1Found = false;
            boolean c2Found = false;
            int numOfChars = approxChars[k].length;
            for (int l = 0; l < numOfChars; l++) {
                if (approxChars[k][l] == c1) {
                    c1Found = true;
                }

                if (approxChars[k][l] == c2) {
                    c2Found = true;
                }

                // Checked inside the inner loop so the scan stops as soon as both characters have
                // been seen in the same row.
                if (c1Found && c2Found) {
                    return APPROX_MATCH_SCORE;
                }
            }
        }

        return MISMATCH_SCORE;
    }

    // Maximum value to be returned by getCost().
    public float getMaxCost() {
        return EXACT_MATCH_SCORE;
    }

    // Minimum value to be returned by getCost().
    public float getMinCost() {
        return MISMATCH_SCORE;
    }

    /**
     * The name matches the class name.
     */
    public String getName() {
        return "PolishSubstCostSmithWatermanAffineGaps";
    }
}
