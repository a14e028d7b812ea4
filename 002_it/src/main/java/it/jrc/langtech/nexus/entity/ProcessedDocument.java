/*
 * Wraps an AbstractDocument and passes each date, title and content read through to it at call
 * time.
 */
package it.jrc.langtech.nexus.entity;

import it.jrc.langtech.AbstractDocument;

import java.util.Date;

/**
 * A document ready for item extraction.
 */
public class ProcessedDocument {

	protected AbstractDocument document;

	/**
	 * A null document makes every getter throw NullPointerException.
	 */
	public ProcessedDocument(AbstractDocument document) {
		this.document = document;
	}

	public Date getDate() {
		return document.getDate();
	}

	public String getTitle() {
		return document.getTitle();
	}

	public String getContent() {
		return document.getContent();
	}
}
