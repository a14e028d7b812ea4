package it.jrc.lt.core.termextraction;

import it.jrc.lt.core.strings.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * It groups sequences of tokens into regions corresponding to utterances or
 * parts thereof. Tokens are trimmed of initial/final non-content characters.
 */
public class BasicTextProcessor extends TextProcessor {
	
	private static BasicTextProcessor me = null;
	
	@Override
	public String getDescription() {
		return "BasicTextProcessor: splits text into regions corresponding to utterances or parts thereof, lowercasing, removing urls and all whitespaces and trimming initial/final chaacters of content-related tokens." ;
	}
		
	/**
	 * Input: clean and possibly tokenised text. 
	 * 
	 * Behavior:
	 * - the text is normalised and split on single spaces
	 * - splits into regions ending at potentially utterance-final tokens
	 * - initial/final non-content characters are removed from all tokens in one region;
	 * tokens that become empty are discarded
	 */
	@Override
	protected List<String[]> normalize(String text) {
		List<String[]> regions = new ArrayList<String[]>();
		String normalised = StringUtils.simpleNormaliseText(text);
		if (normalised.isEmpty())
			return regions;
		String[] tokens = normalised.split(" ");
		
		int numTokens = tokens.length;
		int i = 0; // beginning of fragment

		while (i < numTokens) {
			int end = i; // end of region
			// Regions end at the first potentially utterance-final token, which is included in the
			// region.
			while(end < numTokens && !StringUtils.potentiallyUtteranceFinal(tokens[end]))
				end++;
			// The text ends without an utterance-final token, so the last region takes the
			// remaining tokens.
			if (end == numTokens)
				end--;
			// Compacts the non-empty trimmed tokens in place at i..count-1. This overwrites the
			// tokens array, which is safe because count never passes k.
			int count = i;
			for (int k = i; k <= end; k++) {
				String next = StringUtils.removeInitialAndFinalNonContentChars(tokens[k]);
				if (next.length() >= 1)
					tokens[count++] = next;
			}
			// The region may be empty if every token trimmed to nothing; it is still added.
			regions.add(Arrays.copyOfRange(tokens, i, count));
			i = end +1;
		}
			
		return regions;
	}
	
	private BasicTextProcessor() {}
	
	/**
	 * Returns a BasicTextProcessor
	 * @return the BasicTextProcessor in use
	 */
	public static BasicTextProcessor getInstance() {
		if (me == null) 
			me = new BasicTextProcessor();
		return me;
	}

}
