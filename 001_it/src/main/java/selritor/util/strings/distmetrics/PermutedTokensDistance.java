/*
 * Measures how far apart two strings are while ignoring token order. Both strings are split on
 * spaces and tabs, and each ordering of the tokens that the permutation generator yields is
 * rejoined with single spaces. Every rebuilt form of the first string is then scored against every
 * rebuilt form of the second with an internal metric, and the lowest score is kept. The internal
 * metric starts as the one registered as "JaroWinkler" and can be replaced through setProperties.
 */
package selritor.util.strings.distmetrics;

import java.util.Properties;
import java.util.StringTokenizer;

import selritor.util.arraylist.StringArrayList;
import selritor.util.math.PermutationGenerator;

/** implements a distance metric PermutedTokensDistance: [0,1] -> 0:perfect matching 1: all mismatched (does not obey triangular inequality)
 *  It compares all token permutations of both strings using an internal distance metric (Jaro Winkler by default)
 */
public class PermutedTokensDistance extends AbstractDistanceMetric {


	private AbstractDistanceMetric distanceMetric ;

	public PermutedTokensDistance() {
		super();
		distanceMetric = AbstractDistanceMetric.getInstance("JaroWinkler");
	}

	public float getDistance(String s1, String s2) {

		StringTokenizer sT1 = new StringTokenizer(s1, " \t", false);
		StringTokenizer sT2 = new StringTokenizer(s2, " \t", false);

		// split into tokens
		int lenST1 = sT1.countTokens();
		int lenST2 = sT2.countTokens();
		// A string that is empty or only whitespace has no tokens to permute, so the whole raw
		// strings go straight to the internal metric.
		if (lenST1 == 0 || lenST2 == 0) {
			return distanceMetric.getDistance(s1, s2);
		}
        String[] tokensS1 = new String[lenST1];
        String[] tokensS2 = new String[lenST2];
        int i = 0;
        while(sT1.hasMoreTokens()) {
            tokensS1[i++] = sT1.nextToken();
        }
        i = 0;
        while(sT2.hasMoreTokens()) {
            tokensS2[i++] = sT2.nextToken();
        }

        // generate all permutations
        PermutationGenerator x = new PermutationGenerator (lenST1);
        int numPerm1 = x.getTotal().intValue();
        StringArrayList permS1 = new StringArrayList(numPerm1);
        StringBuffer newPermutation = new StringBuffer();

        while (x.hasMore ()) {
    		int[] indices = x.getNext();
    		newPermutation.setLength(0);
    		// The loop stops one short of the end, which leaves i at the last index. That token is
    		// appended without a trailing space, so "a b" is rebuilt rather than "a b ". With one
    		// token the loop is skipped and i stays 0.
    		for(i=0;i<indices.length-1;i++) {
    			newPermutation.append(tokensS1[indices[i]]);
    			newPermutation.append(" ");
    		}
    		newPermutation.append(tokensS1[indices[i]]);
    		permS1.add(newPermutation.toString());
        }

        x = new PermutationGenerator (lenST2);
        int numPerm2 = x.getTotal().intValue();
        StringArrayList permS2 = new StringArrayList(numPerm2);
        while (x.hasMore ()) {
    		int[] indices = x.getNext();
    		newPermutation.setLength(0);
    		for(i=0;i<indices.length-1;i++) {
    			newPermutation.append(tokensS2[indices[i]]);
    			newPermutation.append(" ");
    		}
    		newPermutation.append(tokensS2[indices[i]]);
    		permS2.add(newPermutation.toString());
        }


		// compare all, and return best score
		float min=1.0f;
		// The number of comparisons is numPerm1 times numPerm2. Scores of 1 or more leave min at
		// 1.0, and a score of exactly 0 ends the search early, since nothing can beat it.
		for(i=0;i<numPerm1;i++) {
			for(int j=0;j<numPerm2;j++) {
				float currentVal = distanceMetric.getDistance(permS1.get(i),permS2.get(j));
				if(currentVal < min) {
					min = currentVal;
				}
				if(min == 0) {
					return min;
				}
			}
		}
		return min;
	}

	public String getName() {
		return "PermutedTokens";
	}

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
		// Runs whether or not METRIC changed the metric, so the default metric also gets every
		// property, including METRIC itself.
		distanceMetric.setProperties(props);

	}

	public String getConfiguration() {
		String metricName = distanceMetric.getClass().getName();
		return getClass().getName() + ": INTERNAL_METRIC:" + metricName + " CONF:" + distanceMetric.getConfiguration();

	}

}
