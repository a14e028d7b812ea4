package it.jrc.lt.core.termextraction;

import it.jrc.lt.core.strings.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * It splits the text into sentences, removing excess whitespaces
 * but without lowercasing the input.
 */
public class AdvancedTextProcessor extends TextProcessor {
	
	private static AdvancedTextProcessor me = null;

	@Override
	public String getDescription() {
		return "AdvancedTextProcessor: splits text into sentences, does NOT lowercase the input, removes whitespaces." ;
	}

	
	/**
	 * Input: whitespace-separated tokens. 
	 * 
	 * Behavior:
	 * - the text is normalised and split on single spaces
	 * - a sentence ends at a potentially sentence-final token which is followed by a token
	 *   starting with an uppercase letter, a digit or a non-alphabetic character
	 * - the final character of the sentence-final token is removed; the token is dropped
	 *   if nothing is left of it
	 */
	@Override
	protected List<String[]> normalize(String text) {
		// basic normalization
		String[] tokens = StringUtils.basicNormaliseText(text).split(" ");
		if (tokens.length == 1 && tokens[0].isEmpty())
			return new ArrayList<String[]>();

		// sentences
		List<String[]> sentences = new ArrayList<String[]>(); 

		int numTokens = tokens.length;
		int i = 0; // beginning of sentence

		// Scans for the end of one sentence. i always advances past end, so every token lands in
		// exactly one sentence and the loop ends.
		while (i < numTokens) {
			int end = i; // end of sentence
			while (end < numTokens) {
				// The last token of the text never breaks here; it is handled by the end ==
				// numTokens step below.
				if (StringUtils.potentiallySentenceFinal(tokens[end]) && (end +1) < numTokens) {
					// charAt(0) assumes the next token is non-empty; an empty token from the split
					// would throw here.
					char c = tokens[end +1].charAt(0);
					if (Character.isUpperCase(c) || Character.isDigit(c) ||
							!Character.isAlphabetic(c))
						break;
				}
				end++;
			}
			// No break point was found, so the sentence runs to the last token.
			if (end == numTokens)
				end--;

			// Only the final sentence may end without a sentence-final mark; in that case its last
			// character is kept.
			if (end < (numTokens -1) || StringUtils.potentiallySentenceFinal(tokens[end])) {
				tokens[end] = tokens[end].substring(0, tokens[end].length() -1);
			}
			// drop the last token if trimming left it empty
			int last = (tokens[end].length() > 0)?end +1:end;
			sentences.add(Arrays.copyOfRange(tokens, i, last));
			i = end +1;
		}
			
		return sentences;
	}
	
	private AdvancedTextProcessor() {}
	
	/**
	 * Returns an AdvancedTextProcessor
	 * @return the AdvancedTextProcessor in use
	 */
	public static AdvancedTextProcessor getInstance() {
		// Lazy creation without synchronization; concurrent first calls may build two instances.
		if (me == null) 
			me = new AdvancedTextProcessor();
		return me;
	}


}
