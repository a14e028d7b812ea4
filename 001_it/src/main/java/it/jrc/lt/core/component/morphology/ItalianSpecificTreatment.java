package it.jrc.lt.core.component.morphology;

import it.jrc.lt.core.component.gazetteer.GazetteerException;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;

import java.util.ArrayList;

/**
 * Italian elided forms, which the tokenizer splits from their apostrophe ("dell" "'"): an unknown
 * token directly followed by an apostrophe is looked up with it ("dell'").
 */
final class ItalianSpecificTreatment extends LanguageSpecificTreatment {

	private final AbstractMorphology parent;

	ItalianSpecificTreatment(AbstractMorphology parent) throws GazetteerException {
		this.parent = parent;
	}

	@Override
	int process(final ArrayList<AbstractDisjunctionOfMorphologyItems> returnResult, final ArrayList<AbstractTokenItem> tokens,
			int position, final char[] text) {
		// Two tokens: the word and the apostrophe right after it.
		int last = position + 1;
		if (last >= tokens.size() || !isApostrophe(tokens, last, text) || !adjacent(tokens, position, last))
			return position;
		return lookUpSpan(parent, returnResult, tokens, position, last, text);
	}

	@Override
	protected boolean hasBeenInitialized() {
		return parent != null;
	}

	static boolean isApostrophe(ArrayList<AbstractTokenItem> tokens, int i, char[] text) {
		AbstractTokenItem t = tokens.get(i);
		// Start equals end for a one-char token, as end is inclusive; both the ASCII and the
		// typographic apostrophe count.
		return t.getStart() == t.getEnd() && (text[t.getStart()] == '\'' || text[t.getStart()] == '\u2019');
	}

	/**
	 * True when the tokens from first to last follow each other with nothing in between.
	 */
	static boolean adjacent(ArrayList<AbstractTokenItem> tokens, int first, int last) {
		// End is inclusive, so adjacent tokens meet where the next start is end + 1: tokens 0..2
		// and 3..3 are adjacent.
		for (int i = first; i < last; i++)
			if (tokens.get(i).getEnd() + 1 != tokens.get(i + 1).getStart())
				return false;
		return true;
	}

	/**
	 * Looks up the text of the tokens first..last as one word (a typographic apostrophe as '\'').
	 * When found, its readings, spanning those tokens, are added and last is returned; else first.
	 */
	static int lookUpSpan(AbstractMorphology parent, ArrayList<AbstractDisjunctionOfMorphologyItems> returnResult,
			ArrayList<AbstractTokenItem> tokens, int first, int last, char[] text) {
		int start = tokens.get(first).getStart();
		int end = tokens.get(last).getEnd();
		// Inclusive end, hence + 1: start 5 and end 9 give 5 chars.
		char[] word = new char[end - start + 1];
		System.arraycopy(text, start, word, 0, word.length);
		// Normalised so the dictionary needs only the ASCII apostrophe form.
		for (int i = 0; i < word.length; i++)
			if (word[i] == '\u2019')
				word[i] = '\'';
		AbstractDisjunctionOfMorphologyItems found = parent.search(word);
		if (found == null)
			return first;
		// The readings are changed in place to span all joined tokens, not just the first.
		for (int i = 0; i < found.getNumberOfItems(); i++) {
			found.getItem(i).setStart(start);
			found.getItem(i).setEnd(end);
		}
		returnResult.add(found);
		return last;
	}
}
