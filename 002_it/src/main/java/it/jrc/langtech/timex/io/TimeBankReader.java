/*
 * Reads one TimeML file and yields it as a single-document cluster. The constructor parses the XML
 * once, with external entities and external DTD loading turned off. A JDOMException or
 * NullPointerException there is printed and leaves document null, so readNextCluster returns null
 * at once. Otherwise readNextCluster takes the id from DOCID, the date from the DCT TIMEX3 value
 * and the plain text from TEXT, wraps them in a TimeBankDocument with the matching format, and
 * then clears document.
 */
package it.jrc.langtech.timex.io;

import it.jrc.langtech.DocumentCluster;
import it.jrc.langtech.DocumentClusterReader;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Text;
import org.jdom2.filter.ContentFilter;
import org.jdom2.filter.Filter;
import org.jdom2.input.SAXBuilder;

public class TimeBankReader extends DocumentClusterReader {

	Document document;

	/**
	 * Built once and shared by all readers, and the list order decides which format is tried
	 * first.
	 */
	static ArrayList<SimpleDateFormat> formats = createFromats();

	public TimeBankReader(File file) throws IOException {
		SAXBuilder builder;
		try {
			builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = builder.build(file);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	private static ArrayList<SimpleDateFormat> createFromats() {
		ArrayList<SimpleDateFormat> formats = new ArrayList<SimpleDateFormat>();
		
		formats.add(new SimpleDateFormat("yyyy-MM-dd",Locale.US)); 
		for (SimpleDateFormat format : formats) {
			format.setLenient(true);
		}
		return formats;
	}

	public DocumentCluster readNextCluster() throws Exception {
		// the whole file is returned as one cluster; later calls return null
		if (document == null)
			return null;
		DocumentCluster dc = new DocumentCluster();
		SimpleDateFormat formato = new SimpleDateFormat();
		try {

			Element root = document.getRootElement();
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse("1900-01-01"); 
			for (SimpleDateFormat format : formats) {
				// With a ParsePosition, the parse returns null instead of throwing and needs only
				// a leading match, so 2007-07-04T10:00 yields 4 July 2007, and lenient mode rolls
				// 2007-13-01 over to January 2008. A missing DCT or TIMEX3 gives a
				// NullPointerException.
				if (format.parse(root.getChild("DCT").getChild("TIMEX3").getAttributeValue("value"),
									new ParsePosition(0)) != null) {
					date = format.parse(root.getChild("DCT").getChild("TIMEX3").getAttributeValue("value"),
							new ParsePosition(0));
					formato = format;
					System.out.println(formato.toPattern());
					break;
				} else {
					// This throws on the first format that fails, so the value must parse with the
					// first entry.
					throw new Exception("DCT date not parsable!");
				}
			}
			
			Filter filter = new ContentFilter(ContentFilter.ELEMENT | ContentFilter.TEXT);
			List content = root.getChild("TEXT").getContent(filter);
			StringBuffer deannotated = new StringBuffer();
			
			Text texto;
			Element element;
			for (Object o : content) {
				if (o instanceof Element) {
					element = (Element) o;
					// getText returns only the element's own direct text, so tags are dropped and
					// their inner words are kept, but text nested one level deeper is not
					// included.
					deannotated.append(element.getText());
				} else if (o instanceof Text) {
					texto = (Text) o;
					deannotated.append(texto.getText());
				}
			}
			
			
			String title = "";
			
			String text = String.valueOf(deannotated);
			if (text == null) {
				text = "";
			}
			

			TimeBankDocument bd = new TimeBankDocument(root.getChild("DOCID")
					.getText(), date, title, text, formato);
			
			if (bd == null){
				throw new Exception("TimeBankReader.readNextCluster document to be inserted is NULL");
			}
			
			dc.addDoc(bd);
			document = null;
		} catch (JDOMException e) {
			e.printStackTrace();		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return dc;
	}

}
