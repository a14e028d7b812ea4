package selritor.util.strings.distmetrics;

import java.util.Properties;

import selritor.util.strings.StringFunctions;

/**
 * Jaro distance that is reduced for strings sharing a common prefix.
 */


public class JaroWinkler extends AbstractDistanceMetric {


	/**
	 * The threshold used for enhancing the prefix of two strings: if the
	 * value of this Jaro distance of two strings is less than this value the
	 * values is boosted (corrected).
	 */

	float boostingThreshold;

	/**
	 * A constant indicating how heavily a common prefix reduces the distance.
	 * A bigger value of this parameter means that common prefixes have more 
	 * impact on the overall distance. It is a good idea to set this value in the range [0.0,0.15].
	 */

	float commonPrefixAdjustment;

	/**
	 * Maximum number of characters starting from the beginning of strings which
	 * are considered as impacting the distance value.
	 */

	int maxPrefixLen;
	
	AbstractDistanceMetric metric;
	
	public JaroWinkler ()
	{
		commonPrefixAdjustment = 0.1f;
		maxPrefixLen = 6;
		metric = AbstractDistanceMetric.getInstance("Jaro");
		boostingThreshold = 0.3f;
	}

	/**
	 * Lower values mean more similar; only already close pairs get the prefix reduction.
	 */
	public float getDistance(String s1, String s2)
	{

		// The common prefix is capped at maxPrefixLen, so with defaults the reduction is at most
		// 6*0.1 = 60% of the distance.
		int lenCommonPrefix = Math.min (StringFunctions.getLengthOfTheCommonPrefix (s1,s2), maxPrefixLen);
		float metricVal = metric.getDistance(s1, s2);
		if (metricVal< boostingThreshold)
		{
			// Example: Jaro distance 0.2, prefix 4, adjustment 0.1 gives 0.2 - 4*0.1*0.2 = 0.12.
			// Adjustment times prefix length above 1 would make the result negative.
			return (metricVal - lenCommonPrefix*commonPrefixAdjustment*metricVal);
		}
		return (metricVal);

	}

	public String getName() {
		return "JaroWinkler";
	}


	/**
	 * Invalid, unparsable or negative values are silently ignored and the current setting is kept.
	 */
	public void setProperties(Properties props) {

		String boostingThreshold = props.getProperty("BOOSTTHRESHOLD");
		String commonPrefixAdjustment = props.getProperty("CPREFADJUSTMENT");
		String maxPrefixLen = props.getProperty("MAXPREFIXLEN");

		if (boostingThreshold != null)
		{
			try {
				float val = Float.parseFloat(boostingThreshold);
				if (val >= 0.0f)
				{
					this.boostingThreshold = val;
				}

			} catch (Exception e) {
			}
			
		}
		
		if (commonPrefixAdjustment != null)
		{
			try {
				float val = Float.parseFloat(commonPrefixAdjustment);
				if (val >= 0.0f)
				{
					this.commonPrefixAdjustment = val;
				}

			} catch (Exception e) {
			}
		}
		
		if (maxPrefixLen != null)
		{
			try {
				int val = Integer.parseInt(maxPrefixLen);
				if (val>0) this.maxPrefixLen = val;

			} catch (Exception e) {
			}
		}		
	}
	
	public String getConfiguration()
	{
		return this.getClass().getName()+": BOOSTTHRESHOLD:"+this.boostingThreshold+" CPREFADJUSTMENT:"+this.commonPrefixAdjustment + " MAXPREFIXLEN:"+this.maxPrefixLen;
	}

}
