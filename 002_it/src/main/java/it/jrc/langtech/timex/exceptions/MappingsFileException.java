/*
 * Checked exception that only carries a message, which it passes unchanged to Exception.
 */
package it.jrc.langtech.timex.exceptions;

public class MappingsFileException extends Exception{
	public MappingsFileException(String message){
		super(message);
	}
}
