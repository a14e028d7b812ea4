package selritor.util.strings.distmetrics;

import java.util.Arrays;
import java.util.Properties;

public class Jaro extends AbstractDistanceMetric {


	/**
	 * Returns the longest sequence of common characters of sufficiently short
	 * distance.
	 * In StringBuffer[0] characters from s1 are stored, and from s2 in StringBuffer[1]
	 * 
	 * Two characters from s1 and s2 respectively, are considered matching if
	 * they are not farther than dist positions within their strings.
	 * 
	 */

	private static StringBuffer[] getCommonCharacters(String s1,
			String s2, int dist) {

		int lenS1 = s1.length();
		int lenS2 = s2.length();

		StringBuffer []commonChars = new StringBuffer[2];
		commonChars[0] = new StringBuffer();
		commonChars[1] = new StringBuffer();

		boolean[] marked = new boolean[lenS2];

		Arrays.fill(marked,false);

		for (int i = 0; i < lenS1; i++) {
			char ch = s1.charAt(i);
			// Window is [i-dist, i+dist] clipped to s2; the first unmarked equal character is
			// taken, so each s2 position matches at most once.
			for (int j = Math.max(0, i - dist); j < Math.min(i + dist + 1, lenS2); j++) {
				if ((!marked[j]) && (s2.charAt(j) == ch)) {
					commonChars[0].append(ch);
					marked[j] = true;
					break;
				}
			}
		}

		// Common characters of s2 are collected in s2 order, so comparing both buffers position by
		// position counts out-of-order matches.
		for (int i = 0;i<lenS2;i++)
		{
			if (marked[i])
			{
				commonChars[1].append(s2.charAt(i));
			}
		}
		return commonChars;

	}

	/**
	 * Returns the Jaro distance of s1, and s2.
	 * 
	 */

	public float getDistance(String s1, String s2) {

		int lenS1 = s1.length();
		int lenS2 = s2.length();

		// Matching window half-width: max(len)/2 - 1, at least 0. For lengths 8 and 5 it is 3.
		int dist = Math.max(Math.max(lenS1, lenS2) / 2, 1) - 1;

		StringBuffer []commonChars = getCommonCharacters(s1, s2, dist);
		int lenCommon = commonChars[0].length();

		// No common characters gives the maximal distance and also avoids dividing by zero below.
		if (lenCommon == 0) return 1.0f;

		int transpositions = 0;
		for (int i = 0; i < lenCommon; i++) {
			if (commonChars[0].charAt(i) != commonChars[1].charAt(i))
				transpositions++;
		}
		// Each transposition shows up as two mismatched positions, hence the halving.
		transpositions /= 2;

		// Distance is 1 minus Jaro similarity. Example "MARTHA"/"MARHTA": 6 common, 1
		// transposition, similarity (1+1+5/6)/3 = 0.944, distance 0.056.
		return (1.0f - ((float) lenCommon / lenS1 + (float) lenCommon
				/ lenS2 + (float) (lenCommon - transpositions) / lenCommon) / 3.0f);

	}

	public String getName() {
		return "Jaro";
	}


	public void setProperties(Properties props) {
		// nothing to do
	}

	public String getConfiguration()
	{
		return this.getClass().getName()+": no parameters";
	}

}
