/*
 * Checked exception carrying only a message, for stop-word processing failures.
 */
package it.jrc.lt.core.stopwords;

public class StopWordProcessorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public StopWordProcessorException(String msg)
	{
		super(msg);
	}
}
