/*
 * Checked exception signalling that document text could not be interpreted.
 */
package it.jrc.lt.core.document;

public class DocumentProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentProcessingException(String message) {
		super(message);
	}

}
