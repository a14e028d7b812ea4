/*
 * Checked exception that pairs a message and optional cause with the HTTP status code the servlet
 * passes to sendError.
 */
package it.jrc.extract.controller;

public class NestedServletException extends Exception {
    private int _statuscode;

    private static final long serialVersionUID = 1L;

    public NestedServletException(final int statuscode, final String message) {
        super(message);
        this._statuscode = statuscode;
    }

    public NestedServletException(final int statuscode, final String message, final Throwable nested) {
        super(message, nested);
        this._statuscode = statuscode;
    }

    /**
     * The status given at construction, for example 400 or 500.
     */
    public final int getStatusCode() {
        return _statuscode;
    }
}
