/*
 * Contract for stop-word lookups: one call tests a term for a language, the other tells whether a
 * list exists for it; subclasses share one logger.
 */
package it.jrc.lt.core.stopwords;

import org.apache.log4j.Logger;

public abstract class StopWordProcessor 
{
	protected static Logger logger = Logger.getLogger(StopWordProcessor.class);

	public abstract boolean isStopword(String term, String languageId);	
	public abstract boolean supportsLanguage(String languageId);
}
