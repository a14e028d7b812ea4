/*
 * Builds a JDOM TimeML tree in the constructor and serializes it on demand. Each constructor adds
 * a DOCID element, then a DCT holding TIMEX3 t0 for the creation date, then the text, then one
 * element per relation. The first constructor wraps the annotated text as CDATA inside TEXT, while
 * the second appends ready-made elements straight under the root. writeTimeBankOutput then strips
 * the CDATA markers so that text comes out as live markup.
 */
package it.jrc.langtech.timex.io;

import it.jrc.langtech.timex.annotation.TimeMLRelation;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class TimeBankOutput {
	Document myDocument;
	/**
	 * Shared by every instance to write the TIMEX3 value attribute in ISO form.
	 */
	private static SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd");

	public TimeBankOutput(String annotation, String docid,
			SimpleDateFormat formato, Date date,
			ArrayList<TimeMLRelation> relations) {
		Element root = new Element("TimeML");
		myDocument = new Document(root);

		root.addContent(new Element("DOCID").addContent(docid));
		Element dateTimex = new Element("TIMEX3");
		dateTimex.setAttribute(new Attribute("tid", "t0"));
		dateTimex.setAttribute(new Attribute("type", "DATE"));
		dateTimex.setAttribute(new Attribute("value", iso8601.format(date)));
		dateTimex.setAttribute(new Attribute("temporalFunction", "false"));
		dateTimex.setAttribute(new Attribute("functionInDocument","CREATION_TIME"));

		// The value attribute is always ISO, while the element text uses the caller's format: for
		// 4 July 2007 with a dd/MM/yy format, the value is 2007-07-04 and the text is 04/07/07.
		dateTimex.addContent(formato.format(date));

		root.addContent(new Element("DCT").addContent(dateTimex));

		root.addContent(new Element("TEXT").addContent(new CDATA(annotation)));

		if (!relations.isEmpty()) {
			// relations must not be null, and each entry becomes an element named by rel.name with
			// one attribute per map key, in the map's iteration order.
			for (TimeMLRelation rel : relations) {
				Element relelment = new Element(rel.name);
				for (String attr : rel.attr_values.keySet()) {
					relelment.setAttribute(attr, rel.attr_values.get(attr));
				}
				root.addContent(relelment);
			}
		}
	}

	public TimeBankOutput(ArrayList<Element> inLineAnnotatedElements,
			String docid, SimpleDateFormat formato, Date date,
			ArrayList<TimeMLRelation> relations) {

		Element root = new Element("TimeML");
		myDocument = new Document(root);

		root.addContent(new Element("DOCID").addContent(docid));
		Element dateTimex = new Element("TIMEX3");
		dateTimex.setAttribute(new Attribute("tid", "t0"));
		dateTimex.setAttribute(new Attribute("type", "DATE"));
		dateTimex.setAttribute(new Attribute("value", iso8601.format(date)));
		dateTimex.setAttribute(new Attribute("temporalFunction", "false"));
		dateTimex.setAttribute(new Attribute("functionInDocument","CREATION_TIME"));

		dateTimex.addContent(formato.format(date));

		root.addContent(new Element("DCT").addContent(dateTimex));

		// Unlike the first constructor, these elements are not wrapped in a TEXT element.
		root.addContent(inLineAnnotatedElements);

		if (!relations.isEmpty()) {
			for (TimeMLRelation rel : relations) {
				Element relelment = new Element(rel.name);
				for (String attr : rel.attr_values.keySet()) {
					relelment.setAttribute(attr, rel.attr_values.get(attr));
				}
				root.addContent(relelment);
			}
		}
	}

	/**
	 * Flushes the writer when done and leaves it open for the caller to close. An IOException is
	 * printed, not rethrown.
	 */
	public void writeTimeBankOutput(Writer writer) {
		try {
			
			  XMLOutputter outputter = new XMLOutputter();
			  String document = outputter.outputString(myDocument);
			  // the annotated text is written as raw markup, without CDATA wrappers
			  document = document.replaceAll("\\<\\!\\[CDATA\\[", "");
			  document = document.replaceAll("\\]\\]\\>", "");
			  writer.write(document);
			  writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
