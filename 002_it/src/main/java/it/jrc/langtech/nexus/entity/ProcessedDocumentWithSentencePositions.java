package it.jrc.langtech.nexus.entity;

import it.jrc.langtech.AbstractDocument;

/**
 * A processed document that also knows where the sentences of its content start.
 */
public class ProcessedDocumentWithSentencePositions extends ProcessedDocument {

	/** the character offset in the content where each sentence starts, in ascending order */
	private int[] sentenceStarts;

	public ProcessedDocumentWithSentencePositions(AbstractDocument document, int[] sentenceStarts) {
		super(document);
		this.sentenceStarts = sentenceStarts;
	}

	public int getNumberSentences() {
		return sentenceStarts.length;
	}

	/**
	 * @return the index of the sentence that holds the character position, or -1 when the
	 *         position lies before the first sentence
	 */
	public int findSentence(int charPos) {
		int found = -1;
		// The scan stops at the first start past charPos and relies on the ascending order. With
		// starts {0, 40, 95}, positions 40 and 94 both give 1; an empty array always gives -1.
		for (int i = 0; i < sentenceStarts.length && sentenceStarts[i] <= charPos; i++) {
			found = i;
		}
		return found;
	}
}
