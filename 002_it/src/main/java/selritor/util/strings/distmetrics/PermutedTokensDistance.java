/*
 * Makes a distance insensitive to word order by trying every ordering of each string's tokens
 * under an inner metric and returning the smallest distance found. Tokens are split on spaces and
 * tabs and rejoined with single spaces, the permutations of both strings are built up front, then
 * every pair is compared. The inner metric is JaroWinkler unless setProperties names another, and
 * the same properties are passed on to it.
 */
package selritor.util.strings.distmetrics;

import java.util.Properties;
import java.util.StringTokenizer;

import selritor.util.arraylist.StringArrayList;
import selritor.util.math.PermutationGenerator;

public class PermutedTokensDistance extends AbstractDistanceMetric {

	private AbstractDistanceMetric distanceMetric;

	public PermutedTokensDistance() {
		distanceMetric = AbstractDistanceMetric.getInstance("JaroWinkler");
	}

	public float getDistance(String s1, String s2) {

		// prepare the objects first

		StringTokenizer sT1 = new StringTokenizer(s1, " \t", false);
		StringTokenizer sT2 = new StringTokenizer(s2, " \t", false);

		int lenST1 = sT1.countTokens();
		int lenST2 = sT2.countTokens();

		// With no tokens on either side there is nothing to permute, so the untokenized strings go
		// straight to the inner metric.
		if (lenST1 == 0 || lenST2 == 0)
			return distanceMetric.getDistance(s1, s2);

		String[] tokensS1 = new String[lenST1];
		String[] tokensS2 = new String[lenST2];

		int i = 0;

		while (sT1.hasMoreTokens())
			tokensS1[i++] = sT1.nextToken();
		i = 0;

		while (sT2.hasMoreTokens())
			tokensS2[i++] = sT2.nextToken();

		// create permutations of tokens

		PermutationGenerator x = new PermutationGenerator(lenST1);

		// Each list holds one joined string per ordering, n! entries for n tokens.
		int numPerm1 = x.getTotal().intValue();
		StringArrayList permS1 = new StringArrayList(numPerm1);
		StringBuffer newPermutation = new StringBuffer();
		int indices[];

		while (x.hasMore()) {
			indices = x.getNext();
			newPermutation.setLength(0);
			// After the loop i is the last index, appended without a trailing space.
			for (i = 0; i < indices.length - 1; i++) {
				newPermutation.append(tokensS1[indices[i]]);
				newPermutation.append(" ");
			}
			newPermutation.append(tokensS1[indices[i]]);
			permS1.add(newPermutation.toString());
		}

		x = new PermutationGenerator(lenST2);

		int numPerm2 = x.getTotal().intValue();
		StringArrayList permS2 = new StringArrayList(numPerm2);

		while (x.hasMore()) {
			indices = x.getNext();
			newPermutation.setLength(0);
			for (i = 0; i < indices.length - 1; i++) {
				newPermutation.append(tokensS2[indices[i]]);
				newPermutation.append(" ");
			}
			newPermutation.append(tokensS2[indices[i]]);
			permS2.add(newPermutation.toString());
		}

		// The pairwise scan costs numPerm1 times numPerm2 inner calls; 4 and 3 tokens already give
		// 24 times 6, or 144 calls. Distances of 1.0 or more leave min at 1.0.
		float min = 1.0f;
		float currentVal;

		for (i = 0; i < numPerm1; i++) {
			for (int j = 0; j < numPerm2; j++) {
				currentVal = distanceMetric.getDistance(permS1.get(i), permS2
						.get(j));
				if (currentVal < min) {
					min = currentVal;
				}
				// A zero distance cannot be improved, so the scan stops at the first exact match,
				// as when "lee ann" meets the permutation "lee ann" of "ann lee".
				if (min == 0.0f)
					return min;
			}
		}

		return min;

	}

	public String getName() {
		return "PermutedTokens";
	}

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
		// Called even when METRIC is absent or unknown, so the current inner metric always
		// receives the same properties.
		distanceMetric.setProperties(props);
	}

	public String getConfiguration() {
		String metricName =distanceMetric.getClass().getName();

		return this.getClass().getName() + ": INTERNAL_METRIC:" + metricName + " CONF:" + distanceMetric.getConfiguration();
	}

}
