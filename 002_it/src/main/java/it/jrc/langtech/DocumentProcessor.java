package it.jrc.langtech;

import it.jrc.langtech.nexus.entity.ProcessedDocument;

/**
 * The processing step a document goes through before its items are extracted.
 */
public class DocumentProcessor {

	/**
	 * The item extractors read the title and the content of the document as they are, so a
	 * document needs no work here: it is handed on unchanged.
	 */
	public ProcessedDocument processDocument(ProcessedDocument pd) {
		// Returns the same object, not a copy, so later changes to it show through to the caller.
		return pd;
	}
}
