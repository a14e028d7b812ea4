/*
 * Computes a token-level distance: both strings are split on spaces and tabs, each token of s1 is
 * paired with its nearest token of s2 under an inner metric, and those minima are averaged over
 * the tokens of s1. The inner metric is Jaro unless setProperties names another, and the same
 * properties are then handed on to it.
 */
package selritor.util.strings.distmetrics;

import java.util.Properties;
import java.util.StringTokenizer;

public class MongeElkan extends AbstractDistanceMetric {

    private AbstractDistanceMetric distanceMetric;

    public MongeElkan() {
        distanceMetric = AbstractDistanceMetric.getInstance("Jaro");
    }


    @Override
    public String getConfiguration() {
        String metricName = distanceMetric.getClass().getName();

        return this.getClass().getName() + ": INTERNAL_METRIC:" + metricName + " CONF:" + distanceMetric.getConfiguration();
    }


    @Override
    public float getDistance(String s1, String s2) {
        StringTokenizer sT1 = new StringTokenizer(s1, " \t", false);
        StringTokenizer sT2 = new StringTokenizer(s2, " \t", false);

        String tokensS1[] = new String[sT1.countTokens()];
        int i = 0;
        while (sT1.hasMoreTokens()) {
            tokensS1[i++] = sT1.nextToken();
        }

        String tokensS2[] = new String[sT2.countTokens()];
        i = 0;
        while (sT2.hasMoreTokens()) {
            tokensS2[i++] = sT2.nextToken();
        }

        int lenTokensS1 = tokensS1.length;
        int lenTokensS2 = tokensS2.length;

        float totalMin = 0.0f;

        for (i = 0; i < lenTokensS1; i++) {
            String current = tokensS1[i];
            // Starting at 1.0 caps each token's contribution at 1.0; when s2 has no tokens every
            // contribution is 1.0 and the result is 1.0.
            float currentMin = 1.0f;
            for (int j = 0; j < lenTokensS2; j++) {
                String compareWith = tokensS2[j];
                float currentVal = distanceMetric.getDistance(current, compareWith);
                if (currentVal < currentMin) {
                    currentMin = currentVal;
                }
            }
            totalMin += currentMin;
        }

        // Averaging over s1 only makes the result asymmetric: with Jaro, "ann" against "ann lee"
        // gives 0.0, while the reverse averages 0.0 for "ann" and 1.0 for "lee", giving 0.5. With
        // no tokens in s1 this divides 0 by 0 and yields NaN.
        return (totalMin / lenTokensS1);
    }

    @Override
    public String getName() {
        return "MongeElkan";
    }

    @Override
    public void setProperties(Properties props) {
        String metric = props.getProperty("METRIC");
        if (metric != null) {
            try {
                AbstractDistanceMetric newDistanceMetric = AbstractDistanceMetric.getInstance(metric);
                if (newDistanceMetric != null) {
                    distanceMetric = newDistanceMetric;
                }
            } catch (Exception e) {
            }
        }

        // This runs whether or not METRIC changed the inner metric, so the inner metric reads its
        // own keys from the same properties.
        distanceMetric.setProperties(props);
    }

}
