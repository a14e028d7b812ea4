/*
 * Per-document metadata: numeric id, language, creation date, URL, and an optional map of extra
 * attribute/value pairs. The constructors copy the map into a new HashMap, so later changes to the
 * caller's map do not affect it.
 */
package it.jrc.lt.core.document;

import it.jrc.lt.core.language.ISO639_Language;

import java.util.HashMap;

public class TextDocumentMetadata {
	private int id;
	private ISO639_Language language;
	private Date creationDate;
	private String url;
	private HashMap<String,String> otherMetadata;
	
	public int getID(){
		return id;
	}
	
	public ISO639_Language getLanguage() {
		return language;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public String getURL() {
		return url;
	}
	
	/**
	 * Call only when hasOtherMetaData is true, because otherMetadata is null when no map was
	 * given.
	 */
	public String getMetaData(String attribute){
		return otherMetadata.get(attribute);
	}

	public TextDocumentMetadata(int id, ISO639_Language myLanguage,
			Date creationDate, String url, HashMap<String,String> otherMetadata) {
		super();
		this.id = id;
		this.language = myLanguage;
		this.creationDate = creationDate;
		this.url = url;
		// A null map stays null, while an empty map is kept as an empty copy.
		if (otherMetadata!= null){
			this.otherMetadata = new HashMap<String,String>();
			this.otherMetadata.putAll(otherMetadata);
		}
		else this.otherMetadata=null;
	}
	
	public boolean hasOtherMetaData(){
		if (otherMetadata!=null) return true;
		return false;
	}
	
	public TextDocumentMetadata(TextDocumentMetadata mData) {
		super();
		this.id = mData.id;
		this.language = mData.language;
		// The Date reference is shared, not copied.
		this.creationDate = mData.creationDate;
		this.url = mData.url;
		if (mData.hasOtherMetaData()){
			this.otherMetadata = new HashMap<String,String>();
			this.otherMetadata.putAll(mData.otherMetadata);
		}
		else this.otherMetadata=null;
	}
	
	
}
