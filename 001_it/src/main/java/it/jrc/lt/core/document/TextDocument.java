/*
 * Immutable-style holder of a title, body text and optional metadata. Metadata may be null, which
 * metaDataExists reports.
 */
package it.jrc.lt.core.document;

public class TextDocument {
	
	protected String title;
	protected String text;
	protected TextDocumentMetadata metadata;
	
	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public TextDocumentMetadata getMetadata(){
		return metadata;
	}
	
	public boolean metaDataExists(){
		if (metadata!=null) return true;
		return false;
	}
	
	public TextDocument(String title, String text, TextDocumentMetadata metadata) {
		this.title = title;
		this.text = text;
		this.metadata = metadata;
	}
	
	/**
	 * Copies field references, so the copy shares the same metadata object.
	 */
	public TextDocument(TextDocument tDocument) {
		this.title = tDocument.title;
		this.text = tDocument.text;
		this.metadata = tDocument.getMetadata();
	}

}
