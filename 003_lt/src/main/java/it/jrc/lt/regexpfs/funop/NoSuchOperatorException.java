package it.jrc.lt.regexpfs.funop;

/**
 * Thrown when an operator is called by a name that no operator in the pool carries.
 */
public class NoSuchOperatorException extends Exception {

	/**
	 * A fixed id for the serialization that Exception supports.
	 */
	private static final long serialVersionUID = 1L;

	public NoSuchOperatorException(String message) {
		super(message);
	}
}
