package it.jrc.rss;

import it.jrc.emmutils.Utils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A simple xml element.
 * <B>Warning</B> this is an xml element that contains only a value and optional attributes.
 */
public class SimpleElement {
    /**
     * Holds a name, an optional text value and attributes in insertion order; a null value
     * serializes as a self-closing tag.
     */
    private String name;
    private String value;
    /**
     * Counts the attributes and must always equal attributes.size(); attributes stays null until
     * the first one is added, so loops test this count rather than the list.
     */
    private int nAttributes = 0;
    private ArrayList<SimpleAttribute> attributes;

    /**
     * Simple constructor (is it really needed?)
     */
    public SimpleElement() {
    }

    /**
     * Simple constructor.
     * @param name
     */
    public SimpleElement(String name) {
        this.name = name;
    }

    /**
     * Simple constructor.
     * @param name
     * @param value
     */
    public SimpleElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Copy constructor: each attribute is copied into a new SimpleAttribute, so editing an
     * attribute value on the copy leaves the source untouched.
     */
    public SimpleElement(SimpleElement element) {
        this.name = element.name;
        this.value = element.value;
        this.nAttributes = element.nAttributes;
        if (this.nAttributes > 0) {
            attributes = new ArrayList<>(nAttributes);
            for (SimpleAttribute att : element.attributes) {
                attributes.add(new SimpleAttribute(att.name, att.value));
            }
        }
    }

    /**
     * A simple setter.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * A simple setter.
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }



    /**
     * A simple getter.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * A simple getter.
     * @return the value
     */
    public String getValue() {
        return value;
    }

    public boolean hasAttributes() {
        return nAttributes > 0;
    }

    /**
     * Adds an attribute.
     * @param attribute
     */
    public void addAttribute(SimpleAttribute attribute) {
        // The list is made lazily on the first add; a list set through setAttributes and then
        // emptied by removals is replaced here.
        if (nAttributes==0) {
            attributes = new ArrayList<>();
        }
        attributes.add(attribute);
        nAttributes++;
    }

    /**
     * Adds an attribute.
     * @param name
     * @param value
     */
    public void addAttribute(String name, String value) {
        addAttribute(new SimpleAttribute(name,value));
    }

    /**
     * Adds an attribute.
     * @param name (and empty value)
     */
    public void addAttribute(String name) {
        addAttribute(name,"");
    }

    /**
     * Sets the value of an attribute.
     * If the attribute does not exist, then it creates a new one.
     * @param name the attribute name
     * @param value the attribute value
     */
    public void setAttribute(String name, String value) {
        // Only the first attribute with this name is changed; later duplicates keep their old
        // values.
        int i = 0;
        boolean bFound = false;
        SimpleAttribute a = null;
        while (i < nAttributes && !bFound) {
            a = attributes.get(i++);
            bFound = a.name.equals(name);
        }
        if (bFound) {
            a.value = value;
        } else {
            addAttribute(name, value);
        }
    }

    /**
     * Removes one attribute.
     * @param name the attribute name
     * @return the value of the removed attribute or null if no such attribute exists
     */
    public String removeAttribute(String name) {
        String value = null;
        int i = 0;
        // Every attribute with this name is removed, not just the first; i is not advanced after a
        // removal because the next element moves into slot i. With duplicates, the value returned
        // is the last one removed.
        while (i < nAttributes) {
            SimpleAttribute a = attributes.get(i);
            if (a.name.equals(name)) {
                value = a.value;
                attributes.remove(i);
                nAttributes--;
            } else {
                i++;
            }
        }
        return value;
    }

    /**
     * Gets an attribute (or null) given its name.
     * @param attName
     * @return the attribute (or null if it does not exist).
     */
    public SimpleAttribute getAttribute(String attName) {
        SimpleAttribute att = null;
        int i = 0;
        while (i < nAttributes && att == null) {
            SimpleAttribute a = attributes.get(i++);
            if (a.name.equals(attName)) {
                att = a;
            }
        }
        return att;
    }

    /**
     * A simple getter.
     * @return the attributes
     */
    public ArrayList<SimpleAttribute> getAttributes() {
        // Returns the live list, or null if no attribute was ever added; adding to it directly
        // leaves nAttributes out of step.
        return attributes;
    }

    /**
     * A simple setter.
     * @param atts the attributes to set
     */
    public void setAttributes(ArrayList<SimpleAttribute> atts) {
        this.attributes = atts;
        // Passing null leaves nAttributes as it was, so a non-zero count would then point into a
        // null list.
        if (attributes != null) {
            this.nAttributes = attributes.size();
        }
    }

    /**
     * Gets the value for an attribute with the given name.
     * The first occurrence is returned.
     * @param name name of the attribute
     * @return value of the attribute (or null if it does not exist)
     */
    public String getAttributeValue(String name) {
        String value = null;
        int i = 0;
        // A matching attribute whose value is null does not stop the loop, so a later duplicate
        // with a value can be returned.
        while (i < nAttributes && value == null) {
            SimpleAttribute a = attributes.get(i++);
            if (a.name.equals(name)) {
                value = a.value;
            }
        }
        return value;
    }

    /**
     * Serializes this element as xml.
     * @param writer
     * @throws IOException 
     */
    public void toXML(Writer writer) throws IOException {
        writer.write("<" + name);
        for (int i = 0; i < nAttributes; i++) {
            SimpleAttribute att = attributes.get(i);
            // Only the value is encoded; the attribute name and the element name are written
            // exactly as they stand.
            writer.write(" " + att.name + "=\"" + Utils.encodeXML(att.value) + "\"");
        }
        // An empty-string value still gives an open and close pair, for example <a></a>; only null
        // gives <a/>.
        if (value != null) {
            writer.write(">" + Utils.encodeXML(value) + "</" + name + ">");
        } else {
            writer.write("/>");
        }
    }

    /**
     * Serializes this element as xml. It is better to call {@link #toXML} if possible.
     *
     */
    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        // IOException cannot come from a StringWriter, so the catch only swallows runtime failures
        // and returns whatever was written.
        try {
            toXML(sw);
        } catch (Exception ex) {
        }
        return sw.toString();
    }

}
