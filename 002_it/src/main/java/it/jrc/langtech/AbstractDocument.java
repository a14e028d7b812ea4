package it.jrc.langtech;

import java.util.Date;

/**
 * A document to analyse: its id, its date, its title and its text.
 */
public abstract class AbstractDocument {

	/**
	 * No rule on null values is set here; each subclass returns what it holds.
	 */
	public abstract String getId();

	public abstract Date getDate();

	public abstract String getTitle();

	public abstract String getContent();
}
