package it.jrc.htmlparser;

/**
 * A parsed HTML page: its title and the text of its body, as HTMLDocumentBuilder gives them.
 */
public class HTMLDocument {

	private String title;
	private String bodyText;

	HTMLDocument(String title, String bodyText) {
		this.title = title;
		this.bodyText = bodyText;
	}

	/**
	 * The content of the page's title element; null when the page has none.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * The body text as the parser extracted it; package-private, read by TextFilter.
	 */
	String getBodyText() {
		return bodyText;
	}
}
