package it.jrc.lt.regexpfs.module;

//used when some problems occurred during processing
public class ProcessingException extends Exception {
	/**
	 * The message may be null.
	 */
	public ProcessingException(){super();}
	
	public ProcessingException(String aMessage){ super(aMessage); }
}
