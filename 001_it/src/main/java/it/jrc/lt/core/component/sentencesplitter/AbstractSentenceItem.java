package it.jrc.lt.core.component.sentencesplitter;

import it.jrc.lt.core.textitem.TextItem;

/**
 * A sentence found by a sentence splitter. Start and end (both inclusive) are the indices of the
 * first and last token of the sentence, or its character offsets when the splitter has been
 * switched off returning token positions.
 */
public abstract class AbstractSentenceItem extends TextItem {

	/**
	 * Stores both bounds unchanged; the splitter decides whether they are token indices or
	 * character offsets.
	 */
	protected AbstractSentenceItem(int start, int end) {
		setStart(start);
		setEnd(end);
	}
}
