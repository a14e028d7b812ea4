/*
 * Holds an RSS enclosure as a SimpleElement named "enclosure" whose url, type, width and height
 * are attributes and whose text is the element value; every getter and setter just maps to one of
 * these.
 */
package it.jrc.rss;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Enclosure extends SimpleElement {
	public Enclosure() {
		super("enclosure");
	}

	public Enclosure(Enclosure e) {
		super(e);
	}

	public Enclosure(String url, String type, String text, String width,
			String height) {
		super("enclosure", text);
		this.addAttribute("url", url);
		this.addAttribute("type", type);
		this.addAttribute("width", width);
		this.addAttribute("height", height);
	}

	/**
	 * Copies a DOM enclosure element; without a url it keeps no attributes and no value, width and
	 * height are added only when non-empty, and type is added even when empty.
	 */
	public Enclosure(Node node) {
		super("enclosure");
		String u;

		u = ((Element) node).getAttribute("url");
		if (u == null || u.equals(""))
			return;

		addAttribute("url", u);

		String width = ((Element) node).getAttribute("width");
		if (width != null && !width.equals(""))
			addAttribute("width", width);
		String height = ((Element) node).getAttribute("height");
		if (height != null && !height.equals(""))
			addAttribute("height", height);
		u = ((Element) node).getAttribute("type");
		if (u == null)
			u = "image/jpg";
		addAttribute("type", u);
		if (node.hasChildNodes())
			setValue(node.getFirstChild().getNodeValue());
	}

	public void setUrl(String s) {
		setAttribute("url", s);
	}

	public void setType(String s) {
		setAttribute("type", s);
	}

	public void setText(String s) {
		setValue(s);
	}

	public void setWidth(String s) {
		setAttribute("width", s);
	}

	public void setHeight(String s) {
		setAttribute("height", s);
	}

	public String getUrl() {
		return getAttributeValue("url");
	}

	public String getType() {
		return getAttributeValue("type");
	}

	public String getText() {
		return getValue();
	}

	public String getWidth() {
		return getAttributeValue("width");
	}

	public String getHeight() {
		return getAttributeValue("height");
	}
}
