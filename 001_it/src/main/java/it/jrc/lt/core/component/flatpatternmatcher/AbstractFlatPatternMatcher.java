package it.jrc.lt.core.component.flatpatternmatcher;

import it.jrc.lt.core.component.Component;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.util.ArrayList;

/**
 * Base of the flat pattern matchers: they find, in a tokenized text, the token sequences that
 * match a pattern (words and token classes). Matches are given as character positions or token
 * positions, matched case sensitively or not, with one of the MatchStrategy values.
 */
public abstract class AbstractFlatPatternMatcher extends Component {

	/**
	 * LONGEST_MATCH keeps the longest matches at a position and goes on after them;
	 * ALL_LONGEST_MATCHES keeps the longest matches at every position, so they may overlap. The
	 * names are the values of the deployment feature MatchStrategy.
	 */
	public enum MatchStrategy {
		/**
		 * The lowercase name string, not the constant name, is what the MatchStrategy feature
		 * holds.
		 */
		LONGEST_MATCH("longest-match"),
		ALL_LONGEST_MATCHES("all-longest-matches");

		private final String name;

		private MatchStrategy(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Marked transient: these are deployment settings, not compiled data.
	 */
	private transient boolean returnTokenPosition;
	private transient boolean caseSensitive;
	/**
	 * Null until setMatchStrategy is called.
	 */
	private transient MatchStrategy matchStrategy;

	/**
	 * Only the exact name "basicFlatPatternMatcher" is known; any other name, null included, gives
	 * null.
	 */
	public static AbstractFlatPatternMatcher createInstance(String type) {
		// compareTo is case sensitive, so "BasicFlatPatternMatcher" gives null.
		if (type != null && type.compareTo("basicFlatPatternMatcher") == 0)
			return new BasicFlatPatternMatcher();
		return null;
	}

	/**
	 * Decides whether match spans given by findMatch are token indexes or character offsets.
	 */
	public void returnTokenPositions() {
		returnTokenPosition = true;
	}

	public void returnCharacterPositions() {
		returnTokenPosition = false;
	}

	/**
	 * False until returnTokenPositions is called, as the field starts false.
	 */
	public boolean producesTokenPositions() {
		return returnTokenPosition;
	}

	public void caseSensitiveModeActive() {
		caseSensitive = true;
	}

	public void caseInsensitiveModeActive() {
		caseSensitive = false;
	}

	/**
	 * False, that is case insensitive, until caseSensitiveModeActive is called.
	 */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setMatchStrategy(MatchStrategy strategy) {
		matchStrategy = strategy;
	}

	public MatchStrategy getMatchStrategy() {
		return matchStrategy;
	}

	/**
	 * The matches in the tokens of inputText, in token order; the tagger gives each token its
	 * classes.
	 */
	public abstract ArrayList<AbstractDisjunctionOfFlatPatternMatcherItems> findMatch(ArrayList<AbstractTokenItem> tokens,
			char[] inputText, TokenTagger tagger);
}
