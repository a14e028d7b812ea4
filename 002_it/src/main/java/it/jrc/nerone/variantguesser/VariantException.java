/*
 * Checked exception built from a message, a wrapped cause, or both; it is final, so it cannot be
 * subclassed.
 */
package it.jrc.nerone.variantguesser;

public final class VariantException extends Exception {
		private static final long serialVersionUID = 1L;
		public VariantException(final String message) {
			super(message);
		}
		public VariantException(final Throwable nested) {
			super(nested);
		}
		public VariantException(final String message, final Throwable nested) {
			super(message, nested);
		}
	}
