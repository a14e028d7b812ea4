package it.jrc.lt.core.component.matcher;

/**
 * Failure while loading a matcher's pattern file. Unchecked: it leaves applySpecificSettings,
 * which declares no exception.
 */
public class MatcherException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MatcherException(String message) {
		super(message);
	}

	/**
	 * Wraps a checked cause so it can leave methods that declare no exception.
	 */
	public MatcherException(Throwable cause) {
		super(cause);
	}
}
