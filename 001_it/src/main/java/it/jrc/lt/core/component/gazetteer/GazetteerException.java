/*
 * Checked exception that carries only a message and is declared by createFrom.
 */
package it.jrc.lt.core.component.gazetteer;

public class GazetteerException extends Exception 
{
	
	private static final long serialVersionUID = 1L;

	public GazetteerException(String message)
	{
		super(message);
	}
}
