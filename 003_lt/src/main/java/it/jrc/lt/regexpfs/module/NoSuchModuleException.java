/*
 * Thrown by ModulePool.getModuleViaName; callers catching ProcessingException also catch it.
 */
package it.jrc.lt.regexpfs.module;

public class NoSuchModuleException extends ProcessingException {
	public NoSuchModuleException(){super();}
	
	public NoSuchModuleException(String aMessage){ super(aMessage); }
}
