/*
 * Checked exception for a variant store that fails, carrying a message, an underlying cause, or
 * both.
 */
package it.jrc.extract.data;

/**
 * Failure of a variant store (database or file).
 */
public class DatabaseException extends Exception {
    /**
     * Fixed at 1 for serialization.
     */
    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
