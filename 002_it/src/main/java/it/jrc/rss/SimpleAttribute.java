/*
 * Holds one mutable name/value pair, which RSSItem.toXML writes as name="value".
 */
package it.jrc.rss;

/** Simple value pair
 *
 */
public final class SimpleAttribute {
    public String name;
    public String value;
    public SimpleAttribute(String n, String v) {
	name = n;
	value = v;
    }
}
