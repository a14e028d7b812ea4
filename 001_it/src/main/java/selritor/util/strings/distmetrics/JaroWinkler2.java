package selritor.util.strings.distmetrics;

import java.util.Properties;
import java.util.StringTokenizer;

import selritor.util.strings.StringFunctions;

/** implements a distance metric JaroWinkler2: [0,1] -> 0:perfect matching 1: all mismatched (does not obey triangular inequality)
    The common prefix boost of JaroWinkler is applied per token: the common prefixes of corresponding tokens are summed
    (the remaining tokens of the longer string are joined into the last one) and averaged over the number of compared tokens.
 *
 */
public class JaroWinkler2 extends AbstractDistanceMetric {

	// the lower bound for the modification
	float boostingThreshold;
	// the adjustment per common character
	float commonPrefixAdjustment = 0.1f;
	// the maximum prefix length to take into account... the default is 6
	int maxPrefixLen = 6;

	AbstractDistanceMetric metric;

	public JaroWinkler2() {
		super();
		boostingThreshold = 0.3f;
		metric = AbstractDistanceMetric.getInstance("Jaro");
	}


	public String getConfiguration() {
		return getClass().getName() + ": BOOSTTHRESHOLD:" + boostingThreshold
				+ " CPREFADJUSTMENT:" + commonPrefixAdjustment + " MAXPREFIXLEN:"
				+ maxPrefixLen;
	}

	/**
	 * The prefix boost is computed per whitespace token, but the Jaro distance itself is always
	 * taken on the whole strings.
	 */
	public float getDistance(String s1, String s2) {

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

        int len1 = tokensS1.length;
        int len2 = tokensS2.length;

        int lenCommonPrefix = 0;
        float normalizationFactor = 1.0f;
    	// Single-token pairs, or any side without tokens, fall back to the whole-string prefix,
    	// exactly as in JaroWinkler.
    	if((len1 == 1 && len2 == 1) || len1 == 0 || len2 == 0) {
	        lenCommonPrefix = Math.min(
	        		StringFunctions.getLengthOfTheCommonPrefix(s1, s2), maxPrefixLen);
	    } else {
	    	int minLen = Math.min(len1,len2);
	        // Positions before the last shared index are compared token by token, each prefix
	        // capped at maxPrefixLen.
	        for(i=0;i<minLen-1;i++) {
	        	lenCommonPrefix += Math.min(StringFunctions.getLengthOfTheCommonPrefix(tokensS1[i],tokensS2[i]),maxPrefixLen) ;
	        }
	        StringBuffer temp = new StringBuffer();
	        // Tokens from index minLen-1 onward are joined with spaces into one last string, so
	        // the longer side's surplus tokens form one compared unit; the loop leaves i at len1-1
	        // for the append below.
	        for(i=minLen-1;i<len1-1;i++) {
	        	temp.append(tokensS1[i]);temp.append(" ");
	        }
	        temp.append(tokensS1[i]);
	        String last1 = temp.toString();
	        temp.setLength(0);
	        for(i=minLen-1;i<len2-1;i++) {
	        	temp.append(tokensS2[i]);temp.append(" ");
	        }
	        temp.append(tokensS2[i]);
	        String last2 = temp.toString();
	        // Example: "ab cd ef" vs "ab cx" compares "ab"/"ab" (2) and "cd ef"/"cx" (1), total 3,
	        // averaged by 1/2 to 1.5.
	        lenCommonPrefix +=Math.min(StringFunctions.getLengthOfTheCommonPrefix(last1,last2),maxPrefixLen);
	        // average the prefix length over the compared token positions
	        normalizationFactor = 1.0f / minLen;
	    }

		float metricVal = metric.getDistance(s1, s2);
		// Same boost formula as JaroWinkler, with the summed prefix length averaged over minLen.
		if (metricVal < boostingThreshold) {
			return metricVal
					- lenCommonPrefix*normalizationFactor * commonPrefixAdjustment * metricVal;

		} else {
			return metricVal;
		}
	}

	public String getName() {
		return "JaroWinkler2";
	}

	public void setProperties(Properties props) {
		String boostingThreshold = props.getProperty("BOOSTTHRESHOLD");
		String commonPrefixAdjustment = props.getProperty("CPREFADJUSTMENT");
		String maxPrefixLen = props.getProperty("MAXPREFIXLEN");

		if (boostingThreshold != null) {
			try {
				float val = Float.parseFloat(boostingThreshold);
				if (val >= 0)
					this.boostingThreshold = val;
			} catch (Exception e) {
			}
		}
		if (commonPrefixAdjustment != null) {
			try {
				float val = Float.parseFloat(commonPrefixAdjustment);
				if (val >= 0)
					this.commonPrefixAdjustment = val;
			} catch (Exception e) {
			}
		}
		if (maxPrefixLen != null) {
			try {
				int val = Integer.parseInt(maxPrefixLen);
				if (val > 0)
					this.maxPrefixLen = val;
			} catch (Exception e) {
			}
		}
	}
}
