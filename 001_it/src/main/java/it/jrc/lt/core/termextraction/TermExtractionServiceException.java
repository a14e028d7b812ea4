package it.jrc.lt.core.termextraction;

/**
 * Exception raised in some points during the execution of a term extraction service
 *
 */
public class TermExtractionServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is attached.
	 */
	public TermExtractionServiceException(String message){
		super(message);
	}

}
