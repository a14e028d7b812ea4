/*
 * Scores the best local alignment of two strings by dynamic programming and turns that score into
 * a distance. getSmithWatermanScore fills a matrix from the pluggable substitution cost and a
 * linear gap cost. getDistance divides the best cell by the largest score the string lengths
 * allow. The settings persist between calls and are changed through setProperties.
 */
package selritor.util.strings.distmetrics;

import java.util.Properties;

/**
 * An implementation of Smith-Waterman distance metric family.
 * 
 */

public class SmithWaterman extends AbstractDistanceMetric {
    private boolean diceCoefficient = false;
    private float gapCost = 0.5f;
    private AbstractSubstitutionCost subCostFunc;

    public SmithWaterman() {
        subCostFunc = new DefaultSubstCostSmithWaterman(); // default one
    }

    public String getConfiguration() {
        return getClass().getName() + ": GAPCOST:" + gapCost
                + " SUBSTCOSTFUNCTION:" + subCostFunc.getName()
                + " DICECOEFFICIENT:" + diceCoefficient;
    }

    /**
     * Best local-alignment score over all cell pairs, with linear gap cost; if one string is empty
     * 0 is returned instead.
     */
    private float getSmithWatermanScore(String s, String t) {
        int n = s.length(); // length of s
        int m = t.length(); // length of t

        // continue only if both strings are non-empty
        if (n == 0) {
            return 0.0f;
        } else if (m == 0) {
            return 0.0f;
        }

        // d[i][j] is the best score of an alignment ending at s[i] and t[j]. Every cell is floored
        // at 0, so a poor prefix is dropped rather than carried forward.
        float[][] d = new float[n][m]; // matrix

        int i; // iterates through s
        int j; // iterates through t

        float cost;
        float maxSoFar = 0.0f;

        // step 3
        for (i = 0; i < n; i++) {
            // The first column has no diagonal predecessor, so the substitution cost alone
            // competes with extending the cell above by a gap.
            cost = subCostFunc.getCost(s, i, t, 0);

            if (i == 0) {
                d[0][0] = Math.max(Math.max(0.0f, -gapCost), cost);
            } else {
                d[i][0] = Math.max(Math.max(0.0f, d[i - 1][0] - gapCost), cost);
            }

            if (d[i][0] > maxSoFar) {
                maxSoFar = d[i][0];
            }
        }

        // step 4
        for (j = 0; j < m; j++) {
            cost = subCostFunc.getCost(s, 0, t, j);

            // d[0][0] is recomputed with the same formula as in the column pass, so this second
            // write leaves it unchanged.
            if (j == 0) {
                d[0][0] = Math.max(Math.max(0.0f, -gapCost), cost);
            } else {
                d[0][j] = Math.max(Math.max(0.0f, d[0][j - 1] - gapCost), cost);
            }

            if (d[0][j] > maxSoFar) {
                maxSoFar = d[0][j];
            }
        }

        // step 5
        for (i = 1; i < n; i++) {
            for (j = 1; j < m; j++) {
                cost = subCostFunc.getCost(s, i, t, j);
                // Takes the best of starting afresh (0), a gap from above or from the left, or the
                // diagonal plus the cost of pairing s[i] with t[j].
                d[i][j] = Math.max(Math.max(0.0f, d[i - 1][j] - gapCost), Math.max(
                        d[i][j - 1] - gapCost, d[i - 1][j - 1] + cost));
                if (d[i][j] > maxSoFar) {
                    maxSoFar = d[i][j];
                }
            }
        }

        return maxSoFar;
    }

    public float getDistance(String s1, String s2) {
        float smithWaterman = getSmithWatermanScore(s1, s2);
        // The highest reachable score is the shorter length, or with Dice the mean length, times
        // the larger of the best substitution score and -gapCost. For example, lengths 4 and 6
        // give 4, or 5 with Dice.
        float maxValue = diceCoefficient ? (s1.length() + s2.length()) * 0.5f
                : Math.min(s1.length(), s2.length());

        if (subCostFunc.getMaxCost() > -gapCost) {
            maxValue *= subCostFunc.getMaxCost();
        } else {
            maxValue *= -gapCost;
        }

        // A zero maximum, as with an empty string, returns the largest distance, 1, instead of
        // dividing by zero.
        return maxValue == 0.0f ? 1.0f : 1.0f - (smithWaterman / maxValue);
    }

    public String getName() {
        return "SmithWaterman";
    }

    /**
     * A GAPCOST that fails to parse, or a cost function that getInstance fails to provide, keeps
     * the old setting. DICECOEFFICIENT can only switch Dice on, and only for the exact value YES.
     */
    public void setProperties(Properties props) {
        String gapCost = props.getProperty("GAPCOST");
        String substCostFunction = props.getProperty("SUBSTCOSTFUNCTION");
        String diceCoeff = props.getProperty("DICECOEFFICIENT");

        if (gapCost != null) {
            try {
                this.gapCost = Float.parseFloat(gapCost);
            } catch (Exception e) {
            }
        }

        try {
            if ((diceCoeff != null) && (diceCoeff.compareTo("YES")) == 0) {
                diceCoefficient = true;
            }
        } catch (Exception e) {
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
