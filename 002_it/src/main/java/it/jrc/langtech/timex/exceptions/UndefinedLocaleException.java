/*
 * Checked exception with only a no-argument constructor, so it carries no message.
 */
package it.jrc.langtech.timex.exceptions;

public class UndefinedLocaleException extends Exception {
	public UndefinedLocaleException(){
	}
}
