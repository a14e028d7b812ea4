package it.jrc.matcher;

/**
 *
 * <p>Title: MatchResult</p>
 *
 * <p>Description: this interface represents a match Result consumer.</p>
 *
 */
public interface MatchResult
{

  /**
   * this method is called on match of some text. It stores match information.
   * this method is called only once per match.
   * @param cl char[] the pattern Map
   * @param clidx index into pattern map of this pattern
   * @param mtext String the matched text
   * @param wnumber the word number for this matching
   * @param pos position of this match.
   */
  void addMatch(char[] cl, int clidx, String mtext, int wnumber, int pos);

  /**
   * used to inform the MatchResult of how many words have been found in the
   * source phrase.
   * @param wordCount int number of words found in the phrase being matched.
   */
  void setWordCount(int wordCount);
}
