package it.jrc.lt.core.component;

/**
 * Checked exception raised by components, e.g. by Component.loggerMessageAndExit on a syntax
 * error in the sources a component is compiled from.
 */
public class ComponentException extends Exception {

	/**
	 * Fixed serial version; the class adds no fields to Exception.
	 */
	private static final long serialVersionUID = 1L;

	public ComponentException(String message) {
		super(message);
	}
}
