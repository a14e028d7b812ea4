package it.jrc.emmtools;

import it.jrc.matcher.MatchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sums per language the weights of the matched words. Each word's value in the matcher is a
 * count followed by that many (language index, weight) char pairs; the index is the position of
 * the language in the list given to the constructor.
 */
public class LanguageMatch implements MatchResult {

	private ArrayList<String> languages;
	private int[] scores;

	public LanguageMatch(ArrayList<String> languages) {
		this.languages = languages;
		// scores is sized once from the list as it is now, so languages added to the list later
		// have no slot.
		scores = new int[languages.size()];
	}

	/**
	 * Zeroes the scores before a new text is matched.
	 */
	public void init() {
		Arrays.fill(scores, 0);
	}

	@Override
	public void addMatch(char[] data, int index, String word, int wordIndex, int charIndex) {
		// the pattern ends at index, followed by the terminator and the pattern length
		int infoIndex = index + 3;
		// Chars are read as unsigned values, so counts, language indexes and weights each lie in
		// 0..65535.
		int nLanguages = data[infoIndex++];
		for (int i = 0; i < nLanguages; i++) {
			int language = data[infoIndex++];
			int weight = data[infoIndex++];
			// An index beyond the constructor's list throws ArrayIndexOutOfBoundsException.
			scores[language] += weight;
		}
	}

	@Override
	public void setWordCount(int wordCount) {
	}

	/**
	 * @return one score per language, best first
	 */
	public LanguageScore[] getScores() {
		LanguageScore[] ret = new LanguageScore[scores.length];
		for (int i = 0; i < scores.length; i++) {
			ret[i] = new LanguageScore(languages.get(i), scores[i]);
		}
		Arrays.sort(ret, new Comparator<LanguageScore>() {
			@Override
			public int compare(LanguageScore a, LanguageScore b) {
				// Sorts in descending order; Arrays.sort on objects is stable, so equal scores
				// keep the constructor's language order.
				return b.score - a.score;
			}
		});
		return ret;
	}
}
