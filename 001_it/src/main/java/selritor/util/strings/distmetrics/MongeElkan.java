package selritor.util.strings.distmetrics;

import java.util.Properties;
import java.util.StringTokenizer;

/** implements a distance metric MongeElkan
 * Monge-Elkan algorithm.
 * The algorithm breaks the two strings being compared into a sequence of substrings (atomic strings). Then, the internal
 * metric (Jaro by default) is applied between all pairs of atomic strings from the two original strings; for each atomic
 * string of the first string the best match is taken and these values are averaged.
 * Any internal metric can be used, as long as it returns a value between 0 and 1.
 * Notice that the resulting function is not symmetric.
 */
public class MongeElkan extends AbstractDistanceMetric {

	private AbstractDistanceMetric distanceMetric ;
    public MongeElkan() {
		distanceMetric = AbstractDistanceMetric.getInstance("Jaro");
    }

	public String getConfiguration() {
		String metricName = distanceMetric.getClass().getName();
		return getClass().getName() + ": INTERNAL_METRIC:" + metricName + " CONF:" + distanceMetric.getConfiguration();

	}

	/**
	 * Result is the mean over s1's tokens of each token's best distance to any s2 token, so
	 * swapping arguments can change it.
	 */
	public float getDistance(String s1, String s2) {
		// tokenization is done on whitespace
		StringTokenizer sT1 = new StringTokenizer(s1, " \t", false);
		StringTokenizer sT2 = new StringTokenizer(s2, " \t", false);

        String[] tokensS1 = new String[sT1.countTokens()];
        int i=0;
        while(sT1.hasMoreTokens()) {
            tokensS1[i++] = sT1.nextToken();
        }

        String[] tokensS2 = new String[sT2.countTokens()];
        i=0;
        while(sT2.hasMoreTokens()) {
            tokensS2[i++] = sT2.nextToken();
        }

        int lenTokensS1 = tokensS1.length;
        int lenTokensS2 = tokensS2.length;
        int j;

        float totalMin = 0;

        for(i=0;i<lenTokensS1;i++) {
        	String current = tokensS1[i];
        	// Starting at 1.0 caps each best match at 1, and a token facing an s2 without tokens
        	// scores 1.
        	float currentMin = 1.0f;
	        for(j=0;j<lenTokensS2;j++) {
	        	String compareWith = tokensS2[j];
	        	float currentVal = distanceMetric.getDistance(current,compareWith);
	        	if(currentVal<currentMin) {
	        		currentMin = currentVal;
	        	}
	        }
	        totalMin += currentMin;
        }

		// When s1 has no tokens this is 0/0 and the result is NaN.
		return totalMin/lenTokensS1;
    }

    public String getName() {
    	return "MongeElkan" ;
    }

	/**
	 * An unknown or failing METRIC name keeps the current internal metric; all properties are then
	 * passed to it either way.
	 */
	public void setProperties(Properties props) {
		String metric = props.getProperty("METRIC");
		if(metric != null) {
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


}
