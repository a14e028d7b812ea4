package it.jrc.lt.core.component.morphology;

import it.jrc.lt.core.component.gazetteer.GazetteerException;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.util.ArrayList;

/**
 * English contractions, which the tokenizer splits at the apostrophe ("don" "'" "t"): an unknown
 * token followed by an apostrophe and a word, all adjacent, is looked up as one word ("don't").
 */
final class EnglishSpecificTreatment extends LanguageSpecificTreatment {

	private final AbstractMorphology parent;

	EnglishSpecificTreatment(AbstractMorphology parent) throws GazetteerException {
		this.parent = parent;
	}

	/**
	 * The tokens at position, position + 1 and position + 2 are the word, the apostrophe and the
	 * word after it.
	 */
	@Override
	int process(final ArrayList<AbstractDisjunctionOfMorphologyItems> returnResult, final ArrayList<AbstractTokenItem> tokens,
			int position, final char[] text) {
		int last = position + 2;
		// The bound check comes first, so the token lookups stay in range.
		if (last >= tokens.size() || !ItalianSpecificTreatment.isApostrophe(tokens, position + 1, text)
				|| !ItalianSpecificTreatment.adjacent(tokens, position, last))
			return position;
		// Returns position + 2 when the joined word is found, so the caller skips the whole
		// contraction; otherwise position.
		return ItalianSpecificTreatment.lookUpSpan(parent, returnResult, tokens, position, last, text);
	}

	@Override
	protected boolean hasBeenInitialized() {
		return parent != null;
	}
}
