/*
 * A variant type with an id and a description, which XStream writes as attributes of a "type"
 * element. A normalizing code, left out of serialization, selects match ('m') or distance ('d')
 * handling.
 */
package it.jrc.extract.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

@XStreamAlias("type")
public final class Type {
    private Type() {
    }

    public Type(String id, String description) {
        this();
        _id = id;
        _description = description;
    }

    /**
     * The two-argument constructor leaves the code at '\0', so both wantsMatch and wantsDistance
     * return false.
     */
    public Type(String id, String description, char normalizing) {
        this(id, description);
        _normalizing = normalizing;
    }

    public String getId() {
        return _id;
    }

    public String getDescription() {
        return _description;
    }

    public boolean wantsMatch() {
        return _normalizing == 'm';
    }

    public boolean wantsDistance() {
        return _normalizing == 'd';
    }

    /**
     * Compares ids only, so types with the same id but different descriptions or codes are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if ( ! (obj instanceof Type)) {
            return false;
        }
        Type lobj = (Type) obj;
        return lobj._id.equals(_id);
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + _id.hashCode();
        return result;
    }

    @XStreamAsAttribute
    @XStreamAlias("id")
    private String _id = null;
    @XStreamAsAttribute
    @XStreamAlias("description")
    private String _description = null;
    @XStreamOmitField
    private char _normalizing = '\0';
}
