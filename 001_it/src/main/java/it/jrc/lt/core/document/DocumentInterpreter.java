package it.jrc.lt.core.document;

/**
 * Turns one document's raw text into a TextDocument.
 */
public interface DocumentInterpreter {
	
	/**
	 * Given a string representation of a document builds a TextDocument object
	 */
	public TextDocument interpretDocument(String document) 
			throws DocumentProcessingException;
}
