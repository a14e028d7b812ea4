package it.jrc.emmtools;

/**
 * The score a text got for one language: the sum of the weights of its words found in that
 * language's word list.
 */
public class LanguageScore {

	/**
	 * Both fields are public and mutable; LanguageMatch.getScores builds one per language.
	 */
	public String language;

	public int score;

	public LanguageScore(String language, int score) {
		this.language = language;
		this.score = score;
	}
}
