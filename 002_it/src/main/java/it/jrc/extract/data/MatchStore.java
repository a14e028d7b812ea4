/*
 * Read-only lookup of variants, either all variants of one type or the canonical variant for a
 * key.
 */
package it.jrc.extract.data;

import it.jrc.extract.model.Variant;

import java.util.Collection;

public interface MatchStore {
    Collection<Variant> getVariantsByType(String type) throws DatabaseException;
    Variant getCanonicalVariantByKey(long key) throws DatabaseException;
}
