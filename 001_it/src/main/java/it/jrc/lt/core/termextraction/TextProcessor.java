/*
 * Base for turning document text into lists of token arrays; subclasses supply normalize, and the
 * public methods feed it the title, the body, or both joined by ". ".
 */
package it.jrc.lt.core.termextraction;

import it.jrc.lt.core.document.TextDocument;

import java.util.List;

public abstract  class  TextProcessor {
	
	public String getName() {
		return this.getClass().getName();
	}

	public abstract String getDescription();
	
	protected abstract List<String[]> normalize(String text);
	
	public List<String[]> normalizeTitle(TextDocument doc) {
		return normalize(doc.getTitle());
	}
	
	public List<String[]> normalizeBody(TextDocument doc) {
		return normalize(doc.getText());
	}
	
	public List<String[]> normalizeAll(TextDocument doc) {
		return normalize(doc.getTitle() + ". " + doc.getText());
	}

	
  
}
