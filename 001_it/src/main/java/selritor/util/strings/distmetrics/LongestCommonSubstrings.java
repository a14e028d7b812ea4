package selritor.util.strings.distmetrics;

import java.util.Properties;

import selritor.util.strings.StringFunctions;

/** implements a distance metric LongestCommonSubstrings: [0,1] -> 0:perfect matching 1: all mismatched (does not obey triangular inequality)
 */
public class LongestCommonSubstrings extends AbstractDistanceMetric {

    private int minLenOfLCS = 3 ;

  /** The algorithm is as follows:
   *     Return 0 if any of the strings are smaller than minimum length of the longest common substring.
   *     Otherwise remove the longest common substring from both strings and add its length to the result for the rest.
   */
  private int computeLongestCommonSubstrings(String s1, String s2) {
    // Strings shorter than the minimum cannot contain a qualifying substring, which also ends the
    // recursion.
    if( (s1.length() < minLenOfLCS) || (s2.length() < minLenOfLCS)) {
      return 0;
    }

    StringFunctions.CommonSubstringInfo csi = StringFunctions.LongestCommonSubstringWithSuffixArray(s1, s2, minLenOfLCS);
    int lenLcs = csi.getLength();

    // The suffix-array search may report a shorter match; such a match counts as none.
    if(lenLcs < minLenOfLCS) return 0;

    int start1 = csi.getFirstStringStart();
    int start2 = csi.getSecondStringStart();

    // The found substring is cut out of both strings and the search repeats on the remainders, so
    // each character counts at most once.
    StringBuilder newS1 = new StringBuilder(s1.substring(0, start1));
    newS1.append(s1.substring(start1+lenLcs));

    StringBuilder newS2 = new StringBuilder(s2.substring(0, start2));
    newS2.append(s2.substring(start2+lenLcs));

    return lenLcs + computeLongestCommonSubstrings(newS1.toString(),newS2.toString());
  }

  /**
   * Example: with lcs 6 and lengths 8 and 10 the distance is 1 - 6/10 = 0.4; two empty strings
   * give 0/0, which is NaN.
   */
  public float getDistance(String s1, String s2) {
    int lcs = computeLongestCommonSubstrings(s1,s2);
    int lenS1 = s1.length();
    int lenS2 = s2.length();
    int maxLen = (lenS1 > lenS2) ? lenS1 : lenS2;
    return (1.0f - ((float) lcs / (float) maxLen));
  }

    public String getName() {
    	return "LongestCommonSubstrings" ;
    }

	public void setProperties(Properties props) {
		String minLen = props.getProperty("MINLEN");
		if(minLen != null) {
			try {
				int minLenVal = Integer.parseInt(minLen);
				if(minLenVal > 0)
				this.minLenOfLCS = minLenVal ;
			} catch (Exception e) {
			}
		}
	}

	public String getConfiguration() {
		return getClass().getName() + ": MINLEN:" + minLenOfLCS ;
	}
}
