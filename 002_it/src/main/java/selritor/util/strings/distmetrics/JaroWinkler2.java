package selritor.util.strings.distmetrics;

import java.util.Properties;
import java.util.StringTokenizer;

import selritor.util.strings.StringFunctions;

/**
 * JaroWinkler metric that treats tokens separately when prefix boosting
 * factors are calculated (surplus tokens of the longer string are joined with
 * its last compared token), and this value is then divided by the smaller
 * number of tokens.
 *
 *
 */

public class JaroWinkler2 extends AbstractDistanceMetric {


	
	float boostingThreshold;
	float commonPrefixAdjustment;
	int maxPrefixLen;
	
	AbstractDistanceMetric metric;
	
	public JaroWinkler2 ()
	{
		commonPrefixAdjustment = 0.1f;
		maxPrefixLen = 6;
		metric = AbstractDistanceMetric.getInstance("Jaro");
		boostingThreshold = 0.3f;
	}
	
	public String getConfiguration() {
		return this.getClass().getName()+": BOOSTTHRESHOLD:"+this.boostingThreshold+" CPREFADJUSTMENT:"+this.commonPrefixAdjustment + " MAXPREFIXLEN:"+this.maxPrefixLen;
	}

	public float getDistance(String s1, String s2)
	{
        StringTokenizer sT1 = new StringTokenizer(s1," \t",false);
        StringTokenizer sT2 = new StringTokenizer(s2," \t",false);
        
        String tokensS1[] = new String [sT1.countTokens()];
        int i=0;
        while (sT1.hasMoreTokens())
        {
        	tokensS1[i++]=sT1.nextToken();
        }
        
        String tokensS2[] = new String [sT2.countTokens()];
        i=0;
        while (sT2.hasMoreTokens())
        {
        	tokensS2[i++]=sT2.nextToken();
        }
		
        int len1 = tokensS1.length;
        int len2 = tokensS2.length;
		
		int lenCommonPrefix = 0;
		float normalizationFactor = 1.0f;
		// With one token on each side this behaves exactly like JaroWinkler on the whole strings.
		if ((len1==1)&&(len2==1))
		{
			lenCommonPrefix = Math.min (StringFunctions.getLengthOfTheCommonPrefix (s1,s2), maxPrefixLen);
		} else if ((len1>0)&&(len2>0))
		{
		  int minLen = Math.min(len1,len2);
		  // Pairs tokens by position up to the second-to-last token of the shorter string; each
		  // pair's prefix is capped separately.
		  for (i=0;i<minLen-1;i++)
		  {
			  lenCommonPrefix+=Math.min (StringFunctions.getLengthOfTheCommonPrefix (tokensS1[i],tokensS2[i]), maxPrefixLen);
		  }
		  
		  // the remaining tokens of each string are joined and compared as one last token
		  StringBuffer temp = new StringBuffer ();
		  // After the loop i points at the last token, which is appended without a trailing space.
		  // Both strings have at least one token here, so minLen is at least 1.
		  for (i=minLen-1;i<len1-1;i++)
		  {
			  temp.append(tokensS1[i]); temp.append(" ");
		  }
		  temp.append(tokensS1[i]);
		  String last1 = temp.toString();
		  temp.setLength(0);
		  for (i=minLen-1;i<len2-1;i++)
		  {
			  temp.append(tokensS2[i]); temp.append(" ");
		  }
		  temp.append(tokensS2[i]);
		  String last2 = temp.toString();
		  lenCommonPrefix+=Math.min (StringFunctions.getLengthOfTheCommonPrefix (last1,last2), maxPrefixLen);		  
		  
		  // Averages the summed prefix lengths over the token pairs. Example: tokens "John Smith"
		  // vs "Jon Smyth": prefixes 2 and 2, factor 1/2, effective prefix 2.
		  normalizationFactor=1/(float)minLen;
		}
		
		float metricVal = metric.getDistance(s1, s2);
		if (metricVal< boostingThreshold)
		{
			
			// The distance itself is still Jaro over the full strings; only the boost uses the
			// token-wise prefix.
			return (metricVal - lenCommonPrefix*normalizationFactor*commonPrefixAdjustment*metricVal);
		}
		return (metricVal);

	}
	public String getName() {
        return "JaroWinkler2";
    }

	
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
	
	

}
