/*
 * Makes word order irrelevant before delegating to another metric. Each string is split on spaces
 * and tabs, its tokens are sorted and rejoined with single spaces, and the two rebuilt strings go
 * to the wrapped metric. That metric is JaroWinkler unless setProperties names another.
 */
package selritor.util.strings.distmetrics;

import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The tokens of each input string are sorted before the internal metric is applied.
 */

public class SortedTokensDistance extends AbstractDistanceMetric {
    private AbstractDistanceMetric distanceMetric;

    public SortedTokensDistance() {
        distanceMetric = AbstractDistanceMetric.getInstance("JaroWinkler"); // default one
    }

    public float getDistance(String s1, String s2) {
        StringTokenizer sT1 = new StringTokenizer(s1, " \t", false);
        StringTokenizer sT2 = new StringTokenizer(s2, " \t", false);
        String[] tokensS1 = new String[sT1.countTokens()];
        int i = 0;

        while (sT1.hasMoreTokens()) {
            tokensS1[i++] = sT1.nextToken();
        }

        String[] tokensS2 = new String[sT2.countTokens()];
        i = 0;

        while (sT2.hasMoreTokens()) {
            tokensS2[i++] = sT2.nextToken();
        }

        // Uses natural String order, which is case-sensitive. "Nowacki Marek" and "Marek  Nowacki"
        // both become "Marek Nowacki".
        Arrays.sort(tokensS1);
        Arrays.sort(tokensS2);

        StringBuffer transformed = new StringBuffer();
        int len = tokensS1.length - 1;

        for (i = 0; i < len; i++) {
            transformed.append(tokensS1[i]);
            transformed.append(" ");
        }

        // After the loop, i equals len, the index of the last token. With no tokens, len is -1 and
        // the rebuilt string stays empty.
        if (len >= 0) {
            transformed.append(tokensS1[i]);
        }
        String newS1 = transformed.toString();
        transformed.setLength(0);

        len = tokensS2.length - 1;

        for (i = 0; i < len; i++) {
            transformed.append(tokensS2[i]);
            transformed.append(" ");
        }

        if (len >= 0) {
            transformed.append(tokensS2[i]);
        }
        String newS2 = transformed.toString();

        return distanceMetric.getDistance(newS1, newS2);
    }

    public String getName() {
        return "SortedTokens";
    }

    /**
     * The inner metric is swapped first, so the whole property set then goes to whichever metric
     * is current, and its own keys share these Properties.
     */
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

        distanceMetric.setProperties(props);
    }

    public String getConfiguration() {
        // The inner metric's own configuration is included, so nested settings show up.
        String metricName = distanceMetric.getClass().getName();

        return getClass().getName() + ": INTERNAL_METRIC:" + metricName
                + " CONF:" + distanceMetric.getConfiguration();
    }
}
