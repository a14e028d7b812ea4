/*
 * Checked exception whose one constructor passes its message straight to Exception.
 */
package it.jrc.langtech.timex.exceptions;

public class NoTokenPositionException extends Exception{

	public NoTokenPositionException(String message) {
		super(message);
	}
}
