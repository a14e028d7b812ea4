package it.jrc.rss;

import it.jrc.emmutils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.MimeUtility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A class representing an RSS item
 *
 */
public class RSSItem extends SimpleElement {

    // Standard RSS2.0 elements
    protected String title, link, description, language, guid, pubDate, lastModified;

    // RSS2.0 source element
    protected String source, sourceUrl, sourceCountry, sourceRank;
    
    // RSS2.0 category elements
    protected Vector<String> categories;
    /**
     * Maps a category domain to the values of the categories carrying that domain; categories with
     * no domain go to categories instead.
     */
    protected HashMap<String, Vector<String> > categoryMap;
    /**
     * Every category element in insertion order, with or without a domain; this list, not the two
     * indexes, is what gets written as XML.
     */
    protected ArrayList<SimpleElement> categoryElements;
    
    // optional html
    protected String html;
    
    // optional plain text
    protected String text;
    
    // word count
    protected int wordCount;
    
    // content type
    protected String contentType;
    
    // any additional XML elements
    protected ArrayList<SimpleElement> elements;
    
    // parsed from the pubDate element
    protected Date date;

    // possible image urls, with their alt, width and height attributes
    protected HashMap<String, HashMap<String, String> > images;

    // optional info for the item
    protected Object info;

    // enclosures
    protected Vector<Enclosure> enclosures;


    /**
     * SimpleDateFormat is not thread safe, so each item keeps its own instance and one item must
     * not be formatted or parsed from several threads at once.
     */
    protected SimpleDateFormat dc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", new Locale("en"));

    protected static Logger logger = LogManager.getLogger("it.jrc.rss.RSSItem");

    /** Creates an empty RSS item
     */
    public RSSItem() {
	super("item");
	date = new Date();
	// A new item defaults to the current time, e.g. "2015-03-02T14:05+0100" with minutes precision
	// and a numeric zone offset.
	pubDate = dc.format(date);
	categories = new Vector<String>();
	categoryMap = new HashMap<String, Vector<String> >();
	categoryElements = new ArrayList<SimpleElement>();
	title = null;
	description = null;
	link = null;
	html = null;
	text = null;
	// -1 means no word count; toXML writes the attribute only when it is above zero.
	wordCount = -1;
	sourceUrl = null;
	sourceCountry = null;
	sourceRank = null;
	source = null;
	enclosures = new Vector<Enclosure>();
	guid = null;
	images = null;
	lastModified = null;
	info = null;
	contentType = "text/html";
    } 

    /** Creates a deep copy of an RSS item
     *
     * @param item  an RSS item
     */
    public RSSItem(RSSItem item) {
	super("item");

	// Attributes are copied as new name and value pairs, so later changes to the source item's
	// attribute list do not reach the copy.
	ArrayList<SimpleAttribute> atts = item.getAttributes();
	if (atts!=null) {
	    for (SimpleAttribute att : atts) {
		addAttribute(att.name, att.value);
	    }
	}

	// getDate() parses the source pubDate; an unparsable one is copied as it is.
	date = item.getDate();
	pubDate = item.getPubDate();

	language = item.getLanguage();

	categories = new Vector<String>();
	categoryMap = new HashMap<String, Vector<String> >();
	categoryElements = new ArrayList<SimpleElement>();

	// Each category goes through addCategory, which rebuilds categories and categoryMap from the
	// copied elements.
	for (SimpleElement elem : item.getCategoryElements()) {
	    addCategory(new SimpleElement(elem));
	}

	title = item.getTitle();

	description = item.getDescription();

	link = item.getLink();

	// The html string is not copied, so the copy holds no html even though text and word count are
	// kept.
	text = item.getText();

	guid = item.getGuid();

	wordCount = item.getWordCount();

	sourceUrl = item.getSourceUrl();
	sourceCountry = item.getSourceCountry();
	sourceRank = item.getSourceRank();

	source = item.getSource();

	contentType = item.getContentType();

	enclosures = new Vector<Enclosure>();
	for (Enclosure e : item.getEnclosures()) {
	    enclosures.add(new Enclosure(e));
	}
	  
	// elements stays null in the copy when the source has none, which keeps getElements() null,
	// not an empty list.
	if (item.getElements() != null) {
	    elements = new ArrayList<SimpleElement>();
	    for (SimpleElement elem : item.getElements()) {
		elements.add(new SimpleElement(elem));
	    }
	}

	lastModified = item.getLastModified();

	// skip html
	images = null;
	
	// skip info
	info = null;
    } 

    /**  Removes /../ segments from the link together with the preceding path segment
     */
    public String cleanLink(String l) {
	// The argument replaces link right away, so a null argument throws here; setLink guards
	// against null.
	link = l;
	int index = link.indexOf("/../");
	// A "/../" at index 0 ends the loop at once and is left as it is.
	while (index>0) {
	    String sPre = link.substring(0, index);
	    int pre = sPre.lastIndexOf("/");
	    if (pre>0) {
		sPre = link.substring(0, pre);
	    }
	    // index+3 keeps the slash that ends "/../", so the two parts join with one slash.
	    String sPost = link.substring(index+3);
	    link = sPre + sPost;
	    index = link.indexOf("/../");
	}

	return link;
    }


    /** Creates a GUID for this item
     *
     * @param  source - a prefix for the GUID (if null it will not be used) 
     * @param  someText - some text to create the GUID from
     */
    public String createGuid(String source, String someText) throws Exception {
	if (source==null) {
	    // With no prefix the GUID is only the Utils value; with one, "source-" plus that value.
	    guid = Utils.createGuid(someText);
	} else {
	    guid = source + "-" + Utils.createGuid(someText);
	}
	return guid;
    }


    private String stripQuotes(String quotedText) {
	if ((quotedText != null)&&(quotedText.length() > 1)) {
	    // Drops the first and last character without checking that they are quotes, e.g. "\"120\""
	    // gives "120"; a string of length 0 or 1 gives null.
	    return quotedText.substring(1, quotedText.length() - 1);
	}
	return null;
    }

    /** Add an image element for the image with the specified url
     *
     */
    public void setImage(String imageUrl) {
	// Runs only after setImages; images is cleared below, so only the first call after setImages
	// adds an enclosure.
	if (images == null) {
	    return;
	}
	
	HashMap<String, String> attributes = images.get(imageUrl);
	String text = null, width = null, height = null;
	if ((attributes != null)&&(attributes.keySet().contains("alt"))) {
	    text = stripQuotes(attributes.get("alt"));
	}
	if ((attributes != null)&&(attributes.keySet().contains("width"))) {
	    width = stripQuotes(attributes.get("width"));
	}
	if ((attributes != null)&&(attributes.keySet().contains("height"))) {
	    height = stripQuotes(attributes.get("height"));
	}
	
	try {
	    // The image url is resolved against the item link, so link must be set first; a relative
	    // url such as "img/a.jpg" becomes absolute.
	    URL baseURL = new URL(link);
	    String url = new URL(baseURL, imageUrl).toExternalForm();
	    // Spaces are escaped by hand since the URL class does not encode them.
	    url = url.replaceAll(" ", "%20");
	    Enclosure enc = new Enclosure(url, "image/jpg", text, width, height);
	    enclosures.add(enc);
	} catch (MalformedURLException mue) {
	    logger.error("could not create url for enclosure " + imageUrl, mue);
	}

	// The whole image map is dropped after one image is chosen, whether or not the enclosure was
	// created.
	images.clear();
	images = null;
    }


    /** XML encoding of the content standard RSS2.0 elements <br>
     *
     *  @param w - the writer to send the XML output to
     */
    public void ContentToXML(Writer w) throws IOException {

	// title is written even when null; encodeXML then gets null.
	w.write("<title>" + Utils.encodeXML(title) + "</title>");
	if (link != null) {
	    w.write("<link>" + Utils.encodeXML(link) + "</link>");
	}
	if (description != null) {
	    w.write("<description>" + Utils.encodeXML(description) + "</description>");
	}

	// content type
	w.write("<emm:contentType>" + encodeText(contentType) + "</emm:contentType>");

	// encodeText returns null for a null value, and concatenation then writes the text "null".
	w.write("<pubDate>" + encodeText(pubDate) + "</pubDate>");

	// additionally we also provide the lastModified
	if (lastModified != null) {
	    w.write("<lastModified>" + encodeText(lastModified) + "</lastModified>");
	}

	if (source != null) {
	  w.write("<source");
	  if (sourceUrl != null) {
	      w.write(" url=\"" + Utils.encodeXML(sourceUrl) + "\"");
	  }
	  if (sourceCountry != null) {
	      w.write(" country=\"" + encodeText(sourceCountry) + "\"");
	  }
	  if (sourceRank != null) {
	      w.write(" rank=\"" + encodeText(sourceRank) + "\"");
	  }
	  w.write(">" + encodeText(source) + "</source>");
	}


	if (language != null) {
	    w.write("<iso:language>" + encodeText(language) + "</iso:language>");
	}

	if (guid != null) {
	    w.write("<guid>" + encodeText(guid) + "</guid>");
	}

	// encode the enclosures
	for (int e=0; e<enclosures.size(); e++) {
	    Enclosure enc = enclosures.get(e);
	    enc.toXML(w);
	}

	// encode the categories element by element
	for (SimpleElement e : categoryElements) {
	  e.toXML(w);
	}

	// encode any additional XML elements
	if (elements!=null) {
	    for (SimpleElement e : elements) {
		e.toXML(w);
	    }
	}
    }


    /** XML encoding of the item including text and html<br>
     *  The html is not encoded
     * @param  w - the writer to write the RSS item to
     */
    public void emmXML(Writer w) throws IOException {
	toXML(w, true);
    }


    /** XML encoding of the item<br>
     *
     *  @param w - the writer to send the XML to
     *  @param include - if true then write HTML and text
     */
    public void toXML(Writer w, boolean include) throws IOException {
      w.write("<item");
      if (guid!=null) {
	  // The guid is written twice: as the emm:id attribute here and as the guid element in
	  // ContentToXML. The parser skips emm:id on read and takes the guid element.
	  w.write(" emm:id=\"" + encodeText(guid) + "\"");
      }
      // encode any additional attributes
      if (hasAttributes()) {
	  for (SimpleAttribute att : getAttributes()) {
	      // Attribute names are written as they are, and only values are XML encoded.
	      w.write(" " + att.name+"=\"" + Utils.encodeXML(att.value) + "\"");
	  }
      }
      w.write(">");

      ContentToXML(w);

      if (include && (text != null)) {
	w.write("<emm:text");
	// Zero and -1 both mean no count, so no attribute is written for them.
	if (wordCount>0) {
	    w.write(" wordCount=\"" + wordCount + "\"");
	}
	w.write(">");
	w.write(Utils.encodeXML(text));
	w.write("</emm:text>");
      }
      if (include && (html!=null)) {
	w.write("<emm:html>");
	// html is written without encoding; it holds the gzip plus base64 form from setHTML, whose
	// characters need no XML escaping.
	w.write(html);
	w.write("</emm:html>");
      }
      w.write("</item>");
    }

    private static String encodeText(String s) {
	return (s == null) ? null : Utils.encodeXML(s);
    }

    /** Returns a single line description of the RSSItem */
    public String toString() {
	// A null title is shown as null; otherwise it keeps at most the first 30 characters.
	return "item: "+guid+" title: " + (title == null ? null : title.substring(0, Math.min(30, title.length())));
    }

    /** Returns the gzip compressed and base64 encoded html content as one string
     */
    protected String compressHtml(String s) {
	String compressed = null;
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // Streams are layered so that bytes are gzipped, then base64 encoded, then collected in
	    // baos.
	    OutputStream uuencoded = MimeUtility.encode(baos, "base64");
	    GZIPOutputStream gzos = new GZIPOutputStream(uuencoded);
	    gzos.write(s.getBytes("utf-8"));
	    // close() must come before toString() so the gzip trailer and the last base64 block are
	    // flushed into baos.
	    gzos.close();
	    compressed = baos.toString();
	} catch (Exception e) {
	    // On failure null is returned and html becomes null, as though none was set.
	    logger.error("could not compress string " + s, e);
	}
	return compressed;
    }

    /** Creates a gzip input stream for the html content
     *
     *  @return  null if there is no html or could not uncompress
     */
    public InputStream htmlAsStream() {
	InputStream xhtml = null;
	if (html != null) {
	    try {
		ByteArrayInputStream bais =
		  new ByteArrayInputStream(html.getBytes("utf-8"));
		// This reverses compressHtml: decode base64, then gunzip.
		InputStream gzip = MimeUtility.decode(bais, "base64");
		xhtml = new GZIPInputStream(gzip);
	    } catch (Exception e) {
		logger.error("could not create html input stream", e);
	    }
	}
	return xhtml;
    }

    /** Creates an input stream for the still compressed html content
     *
     *  @return  null if there is no html or could not decode
     */
    public InputStream htmlAsZipStream() {
	InputStream htmlzip = null;
	if (html != null) {
	    try {
		ByteArrayInputStream bais =
		  new ByteArrayInputStream(html.getBytes("utf-8"));
		// This only decodes base64, so the caller gets raw gzip bytes.
		htmlzip = MimeUtility.decode(bais, "base64");
	    } catch (Exception e) {
		logger.error("could not create html zip stream", e);
	    }
	}
	return htmlzip;
    }


    public void addElement(SimpleElement element) {
	// elements is made only when first needed, so it stays null until an element is added.
	if (elements == null) {
	    elements = new ArrayList<SimpleElement> ();
	}
	elements.add(element);
    }


    /** Add a category element
     *
     * @param  c - the category's string value
     */
    public void addCategory(String c) {
	addCategory(new SimpleElement("category", c));
    }

    /** Add a category element with an attribute "domain"
     *
     * @param  d - the domain of the category
     * @param  c - the category's string value
     */
    public void addCategory(String d, String c) {
	SimpleElement cat = new SimpleElement("category", c);
	cat.addAttribute("domain", d);
	addCategory(cat);
    }


    /** Add the category element to the RSS item<br>
     *  Note that categories without a domain can be retrieved with getCategories()<br>
     *  Categories with a domain can be retrieved with getCategories(domain)<br>
     *
     * @param  element - the category element to add and from which to determine the domain
     */
    public void addCategory(SimpleElement element) {
	// Every category keeps its order in categoryElements and is also indexed by its domain
	// attribute.
	categoryElements.add(element);
	String domain = element.getAttributeValue("domain");
	if (domain != null) {
	    Vector<String> domainCategories = categoryMap.get(domain);
	    if (domainCategories==null) {
		domainCategories = new Vector<String>();
		categoryMap.put(domain, domainCategories);
	    }
	    // Duplicates are allowed; the same value can appear more than once under one domain.
	    domainCategories.add(element.getValue());
	} else {
	    categories.add(element.getValue());
	}
    }

    public void setCategories(Collection<String> c) {
	// categoryMap is cleared too, so no domain categories set earlier stay in the map.
	categories.clear();
	categoryMap.clear();
	categoryElements.clear();
	for (String s : c) {
	  addCategory(new SimpleElement("category", s));
	}
    }

    public void setCategoryElements(Collection<SimpleElement> c) {
	// categoryMap is cleared too, so it keeps no values whose elements were removed.
	categories.clear();
	categoryMap.clear();
	categoryElements.clear();
	for (SimpleElement e : c) {
	  addCategory(new SimpleElement(e));
	}
    }
 
    public void setImages(HashMap<String, HashMap<String, String> > h) {
	images = h;
    }

    public void setLink(String l) {
	if (l != null) {
	    // The link is normalised by cleanLink; a null argument leaves the current link unchanged.
	    link = cleanLink(l);
	}
    }

    public void setTitle(String t) {
	title = Utils.compressWhiteSpace(t);
    }

    public void setGuid(String s) {
	guid = s;
    }

    public void setText(String s) {
	text = s;
    }
    public void setWordCount(int n) {
	wordCount = n;
    }

    public void setHTML(String s) {
	// The html is stored gzipped and base64 encoded; getHTML returns that form, not the original
	// markup.
	html = compressHtml(s);
    }

    public void setSource(String s) {
	source = s;
    }

    public void setSourceUrl(String s) {
	sourceUrl = s;
    }

    public void setSourceCountry(String s) {
	sourceCountry = s;
    }

    public void setSourceRank(String s) {
	sourceRank = s;
    }

    public void setDescription(String d) {
	if (d!=null) {
	    // A null description is ignored, so an earlier value cannot be cleared this way.
	    description = d.trim();
	}
    }
    public void setLanguage(String l) {
	language = l;
    }

    public void setContentType(String c) {
	contentType = c;
    }

    public void setPubDate(String d) {
	pubDate = d;
    }

    public void setLastModified(String d) {
	lastModified = d;
    }

    public void setInfo(Object obj) {
	info = obj;
    }

    /** Remove the category element 
     *
     * @param  c - the category's string value
     */
    public void removeCategory(String c) {
	Iterator<SimpleElement> elem = categoryElements.iterator();
	while (elem.hasNext()) {
	    SimpleElement category = elem.next();
	    String cat = category.getValue();
	    String domain = category.getAttributeValue("domain");
	    // Only categories with no domain match; domain categories with the same value stay. Throws
	    // if a category value is null.
	    if (cat.equals(c) && domain == null) {
		elem.remove();
		// Vector.remove(Object) removes only the first equal value once per matching element.
		categories.remove(c);
	    }
	}
    }

    /** Remove the category element, including the domain attribute
     *
     * @param  e - the category element
     */
    public void removeCategory(SimpleElement e) {
	// Element removal uses SimpleElement equality, while the index removal below goes by value
	// only.
	categoryElements.remove(e);

	String category = e.getValue();
	String domain = e.getAttributeValue("domain");
	if (domain != null) {
	    Vector<String> categories = categoryMap.get(domain);
	    if (categories != null) {
		categories.remove(category);
	    }
	} else {
	    categories.remove(category);
    	}
    }


    /** Remove the additional XML element
     *
     * @param  elem - the element to remove
     */
    public void removeElement(SimpleElement elem) {
	if (elements != null) {
	    elements.remove(elem);
    	}
    }


    /** Returns the title of the RSS item */
    public String getTitle() { return title; }

    /** Returns the link of the RSS item */
    public String getLink() { return link; }

    /** Returns the description of the RSS item */
    public String getDescription() { return description; }

    /** Returns the language of the RSS item */
    public String getLanguage() { return language; }

    /** Returns the pubDate of the RSS item */
    public String getPubDate() { return pubDate; }

    /** Returns the contentType of the RSS item */
    public String getContentType() { return contentType; }

    /** Returns the GUID of the RSS item */
    public String getGuid() { return guid; }

    /** Get the categories element values 
     *
     * @return the RSS categories
     */
    public Vector<String> getCategories() { return categories; }

    /** Get the category values 
     *
     * @param  domain 
     *
     */
    public Vector<String> getCategories(String domain) { return categoryMap.get(domain); }

    /** Get the category domains 
     *
     * @return the domains of available categories
     */
    public Set<String> getCategoryDomains() { return categoryMap.keySet(); }


    /** Returns the category elements of the RSS item
     */
    public ArrayList<SimpleElement> getCategoryElements() { return categoryElements; }

    public HashMap<String, HashMap<String, String> > getImages() { return images; }
 
    /** Returns the RSS item source element value */
    public String getSource() { return source; }

    /** Returns the RSS item source url attribute value */
    public String getSourceUrl() { return sourceUrl; }

    /** Returns the RSS item source country attribute value */
    public String getSourceCountry() { return sourceCountry; }

    /** Returns the RSS item source rank attribute value */
    public String getSourceRank() { return sourceRank; }

    /** Returns the compressed and base64 encoded html for this item,<br>
     *  If none is stored then it returns null.
     */
    public String getHTML() { return html; }

    /** Returns the text content for this item,<br>
     *  If none is stored then it returns null.
     */
    public String getText() { return text; }

    /** Returns the number of words in the text.<br>
     *  If no text is available or no wordCount then it returns -1.
     */
    public int getWordCount() { return wordCount; }

    /** Returns the lastModified value for this item,<br>
     *  If none is stored then it returns null.
     */
    public String getLastModified() { return lastModified; }

    /** Returns the info for the item, or null if not set */
    public Object getInfo() { return info; }


    public Date getDate() {
	// parse the pubDate
	try {
	    // On success the parsed date replaces date. On failure the old date is returned and
	    // pubDate is kept as it was given.
	    Date theDate = dc.parse(pubDate);
	    date = theDate;
        } catch (Exception e) {
	    logger.error("could not parse date " + pubDate + " will use " + date);
	}
	return date;
    }

    /** Returns the enclosures vector. */
    public Vector<Enclosure> getEnclosures() { return enclosures; }

    public void setEnclosures(Vector<Enclosure> v) { enclosures = v; }


    /** Get the additional XML elements as one ArrayList<SimpleElement>
     *
     * @return  an ArrayList of SimpleElement objects or null
     */
    public ArrayList<SimpleElement> getElements() {
	return elements;
    }

    /** Get all additional XML element as SimpleElement that match the element name
     *
     * @param  name - the name of the element to return
     * @return  an ArrayList of SimpleElements, or null if there are no additional elements
     */
    public ArrayList<SimpleElement> getElements(String name) {
	if (elements==null) {
	    return null;
	}
	ArrayList<SimpleElement> list = new ArrayList<SimpleElement> ();
	for (SimpleElement e : elements) {
	    if (e.getName().equals(name)) {
		list.add(e);
	    }
	}
	return list;
    }


    /** Get the first additional XML element as SimpleElement that matches the element
     *  name
     *
     * @param  name - the name of the element to return
     * @return  the element matching element
     */
    public SimpleElement getElement(String name) {
	if (elements==null) {
	    return null;
	}
	int i = 0;

	// skip everything up to element with the right name
	while ((i < elements.size()) && !(elements.get(i).getName().equals(name))) {
	    i++;
	}
	if (i < elements.size()) {
	    return elements.get(i);
	}
	return null;
    }


}
