/*
 * Groups a list of variants; the first one is canonical and supplies the profile's id and type.
 */
package it.jrc.extract.model;

import java.util.List;

public final class Profile {
    private Profile() {
    }

    /**
     * Keeps the given list itself, so later changes to it show through.
     */
    public Profile(List<Variant> variants) {
        this();
        _variants = variants;
    }

    public int getId() {
        return this.getCanonicalVariant().getId();
    }

    public String getType() {
        return this.getCanonicalVariant().getType();
    }

    /**
     * An empty list makes this and the id and type getters throw IndexOutOfBoundsException.
     */
    public Variant getCanonicalVariant() {
        return _variants.get(0);
    }

    public List<Variant> getVariants() {
        return _variants;
    }

    private List<Variant> _variants = null;
}
