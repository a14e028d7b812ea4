package it.jrc.matcher;

/**
 * 
 * <p>
 * Title: PrintMatchResult
 * </p>
 * 
 * <p>
 * Description: this is an implementation of MatchResult that prints results to
 * screen
 * </p>
 * 
 */
final class PrintMatchResult implements MatchResult {

	/**
	 * Word count is ignored. This consumer only prints each match.
	 */
	public void setWordCount(final int wordCount) {
	}

	public void addMatch(final char[] cl, final int clidx, final String mtext,
			final int wnumber, final int pos) {
		// The position printed is the start index of the match in the text. cl, clidx and wnumber
		// are not used.
		System.out.println("i have found [" + mtext + "] at position [" + pos
				+ "]");
	}

}
