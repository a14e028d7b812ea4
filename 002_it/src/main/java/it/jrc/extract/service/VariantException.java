/*
 * Checked exception carrying a message, a cause, or both; the grammar wrapper's constructor and
 * process method declare it.
 */
package it.jrc.extract.service;

public final class VariantException extends Exception {

	private static final long serialVersionUID = 1L;

	public VariantException(String message) {
		super(message);
	}
	
	public VariantException(Throwable nested) {
		super(nested);
	}
	
	
	public VariantException(String message, Throwable nested) {
		super(message,nested);
	}


}
