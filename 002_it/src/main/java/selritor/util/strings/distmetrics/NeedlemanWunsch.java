/*
 * Turns the global alignment cost of two strings into a distance: getNeedlemanWunschScore fills a
 * dynamic-programming table using a gap cost and a pluggable substitution cost, and getDistance
 * divides that score by the largest cost the longer length could reach. Both costs can be set
 * through setProperties, defaulting to a gap cost of 2.0 and DefaultBasicCost.
 */
package selritor.util.strings.distmetrics;

import java.util.Properties;

/**
 * Needleman-Wunsch distance. This implementation deals also with negative
 * values of AbstractSubstitutionCost.getMinCost().
 */

public class NeedlemanWunsch extends AbstractDistanceMetric {

    private float gapCost;

    private AbstractSubstitutionCost subCostFunc;

    public NeedlemanWunsch() {
        gapCost = 2.0f;
        subCostFunc = new DefaultBasicCost();
    }

    public String getConfiguration() {
        return this.getClass().getName()+": GAPCOST:"+gapCost + " SUBSTCOSTFUNCTION:"+subCostFunc.getName();
    }

    /**
     * d[i][j] holds the cheapest alignment of the first i characters of s with the first j of t,
     * so d[n][m] covers both whole strings.
     */
    private float getNeedlemanWunschScore(String s, String t) {
        int n = s.length();
        int m = t.length();
        // With one string empty the score is the other's length times gapCost.
        if (n == 0) {
            return (m * gapCost);
        }
        if (m == 0) {
            return (n * gapCost);
        }
        float[][] d = new float[n + 1][m + 1];
        int i, j;
        for (i = 0; i <= n; i++) {
            // Border cells grow by gapCost per character.
            d[i][0] = i * gapCost;
        }
        for (j = 0; j <= m; j++) {
            d[0][j] = j * gapCost;
        }
        for (i = 1; i <= n; i++) {
            for (j = 1; j <= m; j++) {
                float cost = subCostFunc.getCost(s, i - 1, t, j - 1);
                // Each cell takes the cheapest of a gap in t, a gap in s, or aligning s[i-1] with
                // t[j-1] at the substitution cost.
                d[i][j] = java.lang.Math.min(java.lang.Math.min(d[i - 1][j] +
                        gapCost, d[i][j - 1] + gapCost), d[i - 1][j - 1] + cost);
            }
        }
        return (d[n][m]);
    }

    public float getDistance(String s1, String s2) {
        float needlemanWunschScore = getNeedlemanWunschScore(s1, s2);

        // Both bounds start from the longer length and are scaled by the largest and smallest
        // per-step cost. Example: lengths 4 and 3, gap cost 2 and a maximum substitution cost of 1
        // give maxValue 8, so a score of 2 becomes 0.25.
        float maxValue = java.lang.Math.max(s1.length(), s2.length());
        float minValue = maxValue;

        if (subCostFunc.getMaxCost() > gapCost) {
            maxValue *= subCostFunc.getMaxCost();
        } else {
            maxValue *= gapCost;
        }

        if (subCostFunc.getMinCost() < gapCost) {
            minValue *= subCostFunc.getMinCost();
        } else {
            minValue *= gapCost;
        }

        // A negative minimum cost is shifted away: the bound and the score are both raised by its
        // magnitude so the ratio is measured from zero.
        if (minValue < 0.0f) {
            maxValue -= minValue;
            needlemanWunschScore -= minValue;
        }

        // A zero bound, as with two empty strings, returns 0.0 instead of dividing.
        return (maxValue == 0.0f) ? 0.0f :
                (needlemanWunschScore / maxValue);


    }

    public String getName() {
        return "NeedlemanWunsh";
    }


    public void setProperties(Properties props) {
        // gap cost
        String gapCost = props.getProperty("GAPCOST");
        String substCostFunction = props.getProperty("SUBSTCOSTFUNCTION");
        // An unparsable GAPCOST keeps the previous value; no range check is applied, so zero or
        // negative gap costs are accepted.
        if (gapCost != null) {
            try {
                this.gapCost =Float.parseFloat(gapCost);
            } catch (Exception e) {
            }
        }

        if (substCostFunction != null) {
            try {
                AbstractSubstitutionCost newSubstCost = AbstractSubstitutionCost.getInstance(substCostFunction);
                if (newSubstCost != null) {
                    subCostFunc = newSubstCost;
                }
            } catch (Exception e) {
            }
        }
    }

}
