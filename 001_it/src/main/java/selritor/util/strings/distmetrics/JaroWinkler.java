package selritor.util.strings.distmetrics;

import java.util.Properties;

import selritor.util.strings.StringFunctions;

/** implements a distance metric JaroWinkler: [0,1] -> 0:perfect matching 1: all mismatched (does not obey triangular inequality)
	The algorithm is an adaptation of Jaro by Winkler. The algorithm modifies the final score by taking
	into account the common prefix between the 2 strings (limited to maxPrefixLen characters). It is prefix-sensitive.
 *
 */
public class JaroWinkler extends AbstractDistanceMetric {

	 // the lower bound for the modification
	float boostingThreshold ;
	// the adjustment per common character
	float commonPrefixAdjustment = 0.1f;
	// the maximum prefix length to take into account... the default is 6
	int maxPrefixLen = 6;

	AbstractDistanceMetric metric;

	public JaroWinkler() {
		super();
		boostingThreshold = 0.3f;
		metric = AbstractDistanceMetric.getInstance("Jaro");
	}

	/**
	 * The boost scales the Jaro distance down by lenCommonPrefix * commonPrefixAdjustment of
	 * itself, e.g. distance 0.2 with a 4-character prefix and adjustment 0.1 gives 0.2 - 4*0.1*0.2
	 * = 0.12.
	 */
	public float getDistance(String s1, String s2) {
		int lenCommonPrefix = Math.min(StringFunctions.getLengthOfTheCommonPrefix(s1,s2),maxPrefixLen) ;
		float metricVal = metric.getDistance(s1,s2) ;
		// Only distances below boostingThreshold are boosted; at or above it the Jaro value is
		// returned unchanged.
		if (metricVal < boostingThreshold) {
			// With the defaults (6 and 0.1) the factor stays at or below 0.6, so the result stays
			// non-negative; larger settings can push it below zero.
			return metricVal - lenCommonPrefix * commonPrefixAdjustment * metricVal;
		} else {
			return metricVal ;
		}
	}

    public String getName() {
    	return "JaroWinkler" ;
    }

	/**
	 * Each property is applied only if present, parseable and in range; otherwise the current
	 * value is kept and parse errors are swallowed.
	 */
	public void setProperties(Properties props) {
		String boostingThreshold = props.getProperty("BOOSTTHRESHOLD");
		String commonPrefixAdjustment = props.getProperty("CPREFADJUSTMENT");
		String maxPrefixLen = props.getProperty("MAXPREFIXLEN");

		if (boostingThreshold != null) {
			try {
				float val = Float.parseFloat(boostingThreshold);
				if(val >= 0)
				this.boostingThreshold = val;
			} catch (Exception e) {}
		}
		if (commonPrefixAdjustment != null) {
			try {
				float val = Float.parseFloat(commonPrefixAdjustment);
				if(val >= 0)
				this.commonPrefixAdjustment = val;
			} catch (Exception e) {}
		}
		if (maxPrefixLen != null) {
			try {
				int val = Integer.parseInt(maxPrefixLen);
				// Zero is rejected for the prefix length, while zero is accepted for the threshold
				// and adjustment and disables the boost.
				if(val >0)
				this.maxPrefixLen = val;
			} catch (Exception e) {}
		}
	}

	public String getConfiguration() {
		return getClass().getName() + ": BOOSTTHRESHOLD:" + boostingThreshold + " CPREFADJUSTMENT:" +
				commonPrefixAdjustment + " MAXPREFIXLEN:" + maxPrefixLen ;
	}
}
