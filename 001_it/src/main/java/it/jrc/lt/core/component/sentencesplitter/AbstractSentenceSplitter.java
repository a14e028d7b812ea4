package it.jrc.lt.core.component.sentencesplitter;

import it.jrc.lt.core.component.Component;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.util.ArrayList;

/**
 * Abstract class for sentence splitters, which group the tokens of a text into sentences.
 * <p>
 * By default the sentence items hold token positions (indices in the token list given to
 * segment); after switchOffReturningTokenPositions they hold character offsets.
 */
public abstract class AbstractSentenceSplitter extends Component {

	private boolean returnTokenPositions;

	protected AbstractSentenceSplitter() {
		super();
		// Token positions are the default. Only switchOffReturningTokenPositions changes this, and
		// nothing here sets the flag back to true.
		returnTokenPositions = true;
	}

	/**
	 * Only the exact name "sentenceSplitter" is known; any other name yields null.
	 */
	public static AbstractSentenceSplitter createInstance(String type) {
		// The name match is exact and case-sensitive.
		if ("sentenceSplitter".equals(type))
			return new BasicSentenceSplitter();
		return null;
	}

	public void switchOffReturningTokenPositions() {
		returnTokenPositions = false;
	}

	public boolean producesTokenPositions() {
		return returnTokenPositions;
	}

	/**
	 * Splits the text into sentences. The tokens are those of the text, as a tokenizer gives them
	 * (whitespace tokens, if any, are skipped).
	 */
	public abstract ArrayList<AbstractSentenceItem> segment(String text, ArrayList<AbstractTokenItem> tokens);
}
