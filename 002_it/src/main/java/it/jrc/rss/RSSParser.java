package it.jrc.rss;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/** Facade class for parsing an RSS feed
 *
 *
 */
public class RSSParser extends DefaultHandler {

    /**
     * Not read by any code in this class.
     */
    private static final boolean DEBUG = false;

    private static Logger logger = LogManager.getLogger("it.jrc.rss.rssparser");

    /** RSSParser XML reader
     */
    private XMLReader xr = null;

    // temp container for collecting text
    private StringBuilder elementText;

    // parse states
    // initializing (0): new feed
    // channel element (1)
    // after an item element (2)
    // inside an item element (3)
    private int parseState;

    // number of open elements below the channel element while in state 1
    private int channelDepth;

    // content handler data fields
    private SimpleElement itemElement, channelElement;
    /**
     * Holds a namespace declared below the top level until the next startElement attaches it to
     * that element.
     */
    private SimpleAttribute nameSpaceAttribute;
    private RSSItem item;
    protected RSS rss;
    private Vector<Enclosure> enclosures;
    private int wordCount;


    public RSSParser() { 
	try {
	    //
	    // Prepare the RSS reader
	    //
	    xr = XMLReaderFactory.createXMLReader();
	    // The same handler receives both content and errors, so one parser instance keeps one
	    // parse state.
	    xr.setContentHandler(this);
	    xr.setErrorHandler(this);
	    // do not resolve external entities
	    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	}
	catch (Exception e) {
	    logger.error("could not create RSSParser ",e);
	}
    }

    /** Parse the XML and return the RSS object
     *
     *  @param r - a Reader for the XML content
     */
    public synchronized RSS parse(Reader r) throws Exception {
	rss = new RSS();

	parseState = 0;

	// parse
	xr.parse( new InputSource(r));

	return rss;
    }

    protected void newItem(RSSItem item) { rss.addItem(item); }

    /** We start the treehandler, creating the xml document
     */
    public void startDocument() {
	elementText = new StringBuilder(16384);
    }
  
    /** We reached the end of the document
     */
    public void endDocument() {
	elementText= null;
    }

    /** Keep a name space atribute in case we are at the top level. If we are deeper in the tree then
     *  set the namespace attribute as element attribute for further use. Namespaces always are
     *  started before startElement is called.
     */
    public void startPrefixMapping(String prefix, String uri) {
	// Namespaces before the channel starts belong to the feed; later ones go onto the next
	// element.
	if (parseState<1) {
	  rss.addNamespace(prefix, uri);
	} else {
	  nameSpaceAttribute = new SimpleAttribute("xmlns:"+prefix, uri);
	}
    }

    /** We have closed all prefixes
     */
    public void endPrefixMapping(String prefix) {}

    /** We are at the beginning of the element
     */
    public void startElement(String uri, String name, String qName, Attributes atts) {
	String element = qName;
	switch(parseState) {
	// Elements outside the channel are ignored until channel opens.
	case 0:  if (element.equals("channel")) {
		 parseState=1;
		 channelDepth=0;
		 }
	         break;
        case 1:  // the channel
	         if (++channelDepth > 1) break; // nested child block: only direct channel children are kept
	         channelElement = new SimpleElement(element);
		 if (nameSpaceAttribute != null) { // in theory should not be needed
		     channelElement.addAttribute(nameSpaceAttribute);
		     nameSpaceAttribute = null;
		 }
		 // set any attributes
		 for (int i=0; i<atts.getLength(); i++) {
		     channelElement.addAttribute(atts.getQName(i), atts.getValue(i));
		 }
	// Deliberate fall through from case 1: a channel child named item also starts an item. Its
	// channel element is built but never stored, because the state moves to 3.
	case 2:  // new item?
	         if (element.equals("item")) {
		     item = new RSSItem();
		     enclosures = new Vector<Enclosure>();
		     if (nameSpaceAttribute != null) {
			 item.addAttribute(nameSpaceAttribute);
			 nameSpaceAttribute = null;
		     }
		     for (int i=0; i<atts.getLength(); i++) {
			 // do not add emm:id
		         if (!atts.getQName(i).equals("emm:id")) {
		     	     // emm:id is dropped because toXML writes it again from the guid.
		     	     item.addAttribute(atts.getQName(i), atts.getValue(i));
			 }
		     }
		     parseState=3;
		}
	        break;
        case 3: // we are in an item
	        if (element.equals("source")) {
		    item.setSourceUrl(atts.getValue("url"));
		    item.setSourceCountry(atts.getValue("country"));
		    item.setSourceRank(atts.getValue("rank"));
	        } else if (element.equals("enclosure")) {
		    Enclosure enc = new Enclosure();
		    enclosures.add(enc);
		    for (int i=0; i<atts.getLength(); i++) {
		        enc.addAttribute(atts.getQName(i), atts.getValue(i));
		    }
	        } else if (element.equals("emm:text")) {
		    // Reset for each emm:text, so a count from an earlier item does not carry over; an
		    // invalid value stays -1.
		    wordCount = -1;
		    String sWordCount = atts.getValue("wordCount");
		    if ((sWordCount!=null)&&!sWordCount.equals("")) {
		        try {
		            wordCount = Integer.parseInt(atts.getValue("wordCount"));
			} catch (Exception e) {
			    logger.error("wordcount?" + sWordCount);
			}
		    }
	        } else { // read any other tags
	            itemElement = new SimpleElement(element);
		    if (nameSpaceAttribute != null) { // in theory should not be needed
			itemElement.addAttribute(nameSpaceAttribute);
			nameSpaceAttribute = null;
		    }
		    for (int i=0; i<atts.getLength(); i++) {
			itemElement.addAttribute(atts.getQName(i), atts.getValue(i));
		    }
	        }
	}
    }

    /** We have read the entire element
     */
    public void endElement(String uri, String name, String qName) {
	String element=qName;
	// The buffer holds the text since the last end tag, so for mixed content the text of an inner
	// element is also counted toward its parent's value.
	String s = elementText.toString().trim();
	switch (parseState) {
        case 1: // the channel
	        if (element.equals("channel")) {
		      parseState=0; 
		} else if (channelDepth-- > 1) {
		      // inside a nested child block: only direct channel children are stored
		} else if (element.equals("title")) {
		      rss.setTitle(s);
		} else if (element.equals("description")) {
		      rss.setDescription(s);
		} else if (element.equals("language")) {
		      rss.setLanguage(s);
		} else if (element.equals("pubDate")) {
		      rss.setPubDate(s);
		} else if (element.equals("link")) {
		      rss.setLink(s);
		} else if (element.equals("guid")) {
		      rss.setGuid(s);
		} else if (element.equals("category")) {
		      // new API store category
		      channelElement.setValue(s);
		      rss.addCategory(channelElement);
		} else { // read any other tags
		    channelElement.setValue(s);
		    rss.addElement(channelElement);
		}
		break;
	case 2: // after item element
	        if (element.equals("channel")) {
		    parseState=0; 
	        }
	        break;
        case 3:
	        // get out of the item element
	        if (element.equals("item")) {
		    // set the enclosures
		    if (enclosures.size()>0) {
			// An item with no enclosures keeps the empty vector made in the RSSItem constructor.
			item.setEnclosures(enclosures);
		    } else {
			enclosures = null;
		    }
		    newItem(item);
		    // State 2 waits for the next item or the end of the channel.
		    parseState=2;
	        } else
	        // either store the value or change the state first
	        if (element.equals("title")) {
	            item.setTitle(s);
	        } else if (element.equals("link")) {
	            item.setLink(s);
	        } else if (element.equals("guid")) {
	            item.setGuid(s);
	        } else if (element.equals("description")) {
	            item.setDescription(s);
	        } else if (element.equals("iso:language")) {
	            item.setLanguage(s);
	        } else if (element.equals("source")) {
	            item.setSource(s);
	        } else if (element.equals("emm:contentType")) {
	            item.setContentType(s);
	        } else if (element.equals("pubDate")) {
	            item.setPubDate(s);
	        } else if (element.equals("lastModified")) {
	            item.setLastModified(s);
	        } else if (element.equals("emm:text")) {
		    item.setWordCount(wordCount);
	            item.setText(s);
	        } else if (element.equals("emm:html")) {
	            item.setHTML(s);
	        } else if (element.equals("category")) {
	            itemElement.setValue(s);
	            item.addCategory(itemElement);
	        } else if (element.equals("enclosure")) {
	            // The matching start tag has already added the enclosure to enclosures, so
	            // lastElement is the current one.
	            Enclosure enc = enclosures.lastElement();
	            enc.setText(s);
	        } else { // read any other tags
	            itemElement.setValue(s);
	            item.addElement(itemElement);
	        }
	}
	// Cleared at every end tag so each element's value starts empty.
	elementText.setLength(0);
    }

    /** We are reading the text inside an element
     * 
     * @param ch -
     * @param start -
     * @param length -
     */
    public void characters(char[] ch, int start, int length) {
	elementText.append(ch, start, length);
    }

    public static void main(String[] args) throws Exception {
	InputStreamReader r = new InputStreamReader(new FileInputStream(args[0]), "utf-8");
	RSSParser parser = new RSSParser();
	RSS rss = parser.parse(r);
	
	Vector<RSSItem> items = rss.getItems();
	RSSItem item = items.get(0);
	ArrayList<SimpleElement> list = item.getCategoryElements();
	for (int i=0; i<list.size(); i++) {
	    System.out.println(list.get(i));
	}
	
	Vector<String> cats = item.getCategories();
	for (String cat:cats) {
	    System.out.println(cat);
	}
	
	Vector<String> cats2 = item.getCategories("example");
	if (cats2 != null) {
	    for (String cat: cats2) {
		System.out.println(cat);
	    }
	}
	
	SimpleElement elem = new SimpleElement("emm:geo", "Paris");
	elem.addAttribute("lat", "45.3");
	elem.addAttribute("lon", "8.2");
	item.addElement(elem);
	
	OutputStreamWriter w = new OutputStreamWriter(
	  new FileOutputStream("c:/temp/rss.xml"),
	  "utf-8"
        );
	rss.toXML(w, false);
	
	w.close();
    }

}
