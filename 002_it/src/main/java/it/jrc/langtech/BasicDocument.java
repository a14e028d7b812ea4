/*
 * Holds a document's id, date, title and content in memory and returns each unchanged from the
 * AbstractDocument getters.
 */
package it.jrc.langtech;

import java.util.Date;

/**
 * A document held in memory: id, date, title and content as given.
 */
public class BasicDocument extends AbstractDocument {

	protected String id;
	protected Date date;
	protected String title;
	protected String content;

	/**
	 * Nothing is checked or defaulted here, so a null argument comes back as null from its getter.
	 */
	public BasicDocument(String id, Date date, String title, String content) {
		this.id = id;
		this.date = date;
		this.title = title;
		this.content = content;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getContent() {
		return content;
	}
}
