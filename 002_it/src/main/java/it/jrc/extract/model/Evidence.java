/*
 * Turns one RSS extraction element (entity, georss, guess or extractg) into evidence with a
 * flavor-prefixed uid, a map from matched text to its positions, and a list of detail attributes.
 * Equality and hash use only the uid. Because of this, Article's indexOf finds an earlier evidence
 * with the same uid, and merge then adds the new element's positions and attributes to it without
 * duplicates.
 */
package it.jrc.extract.model;

import it.jrc.rss.SimpleAttribute;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A piece of evidence related to some text in an Article.
 */
public final class Evidence {
    /**
     * The uid is a flavor letter, then the type, then the id. Entity type "p" with id "12" gives
     * "ep12", and georss id "5" gives "ll5". A guess with counter 2 and type "p" gets id "c2" and
     * uid "cpc2", and extractg with counter 3 and typex "x" gets "gx3". Any other element name
     * throws AssertionError.
     */
    public Evidence(SimpleElement se) {
        this();
        if ("emm:entity".equals(se.getName())) {
            _id = se.getAttributeValue("id");
            _type = se.getAttributeValue("type");
            _uid = "e" + _type + _id;
            _description = "entity [" + _id + "] type " + _type;
            _fullname = se.getAttributeValue("name");
        } else if ("emm:georss".equals(se.getName())) {
            _id = se.getAttributeValue("id");
            _type = "l";
            _uid = "l" + _type + _id;
            _description = "georss [" + _id + "]";
            _fullname = se.getAttributeValue("name");
        } else if ("emm:guess".equals(se.getName())) {
            // Guess and extractg take fresh ids from one counter, so each such element gets its
            // own uid; extractg leaves fullname null.
            _id = "c" + String.valueOf(_sequence++);
            _type = se.getAttributeValue("type");
            _uid = _id.substring(0, 1) + _type + _id;
            _description = "candidate [" + _id + "] type " + _type;
            _fullname = se.getAttributeValue("name");
        } else if ("emm:extractg".equals(se.getName())) {
            _id = String.valueOf(_sequence++);
            _type = se.getAttributeValue("typex");
            _uid = "g" + _type + _id;
            _description = "ifs type " + _type;
        } else {
            throw new AssertionError("this SimpleElement [" + se.getName() + "] is not supported");
        }
        this.merge(se);
    }

    /**
     * Static and never reset, so numbering continues across all articles and instances.
     */
    private static int _sequence = 2; // start at 2

    /**
     * an id crafted from id and type, which is consistent in whole/any document
     * using flavor, type and unique enumeration for id
     */
    private String _uid = null;

    /**
     * for a given flavor, is always unique; can be a simple integer or a prefixed
     * integer depending on flavor
     */
    private String _id = null;

    private String _type = null;

    /**
     * is a meaningful descriptive text
     */
    private String _description = null;

    private String _fullname = null;

    /**
     * a map of the positions in the whole/any article, so that it can be used to mark the text
     */
    private Map<String, List<String>> _positions = new HashMap<String, List<String>>();

    /**
     * useful attributes collected to provide a detail a piece of evidence
     */
    private List<String> _attributes = new ArrayList<String>();

    private Evidence() {
    }

    public String getUid() {
        return _uid;
    }

    public String getId() {
        return _id;
    }

    public String getType() {
        return _type;
    }

    /**
     * useful for description purposes
     */
    public String getDescription() {
        return _description;
    }

    public String getFullname() {
        return _fullname;
    }

    public Map<String, List<String>> getPositions() {
        return _positions;
    }

    public List<String> getAttributes() {
        return _attributes;
    }

    /**
     * Runs from the constructor and again for each later element with the same uid.
     */
    public void merge(SimpleElement se) {
        this.addPosition(se);
        this.addAttributes(se);
    }

    private void addPosition(SimpleElement se) {
        String val = se.getValue();
        String pos = se.getAttributeValue("pos");
        List<String> lpos = _positions.get(val);
        if (lpos == null) {
            lpos = new ArrayList<String>();
            _positions.put(val, lpos);
        }
        // Limit -1 keeps trailing empty fields so they can be skipped: "10,25," adds 10 and 25,
        // and positions already stored for this text are not added again. The element must carry a
        // pos attribute.
        for (String s : pos.split(",", -1)) {
            if ( ! "".equals(s)) {
                if ( ! lpos.contains(s)) {
                    lpos.add(s);
                }
            }
        }
    }

    private void addAttributes(SimpleElement se) {
        List<String> ls = new ArrayList<String>();
        // Georss always records class, lat and lon; entity and guess add functions only when
        // present; extractg copies every attribute except pos.
        if ("emm:georss".equals(se.getName())) {
            ls.add("class = " + se.getAttributeValue("class"));
            ls.add("lat = " + se.getAttributeValue("lat"));
            ls.add("lon = " + se.getAttributeValue("lon"));
        } else if ("emm:entity".equals(se.getName())) {
            if (se.getAttributeValue("functions") != null) {
                ls.add("functions = " + se.getAttributeValue("functions"));
            }
            // fullname is treated in ctor
        } else if ("emm:guess".equals(se.getName())) {
            if (se.getAttributeValue("functions") != null) {
                ls.add("functions = " + se.getAttributeValue("functions"));
            }
        } else if ("emm:extractg".equals(se.getName())) {
            for (SimpleAttribute sa : se.getAttributes()) {
                if ("pos".equals(sa.name)) {
                    continue;
                }
                ls.add(sa.name + " = " + sa.value);
            }
        }
        // Skips strings already recorded, so merging the same element twice changes nothing.
        for (String s : ls) {
            if ( ! _attributes.contains(s)) {
                _attributes.add(s);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }                
        if ( ! (obj instanceof Evidence)) {
            return false;
        }
        Evidence lobj = (Evidence) obj;
        return lobj._uid.equals(_uid);
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + _uid.hashCode();
        return result;
    }
}
