/*
 * Contract for looking up variants by text plus keyword or by text plus signature, storing a
 * variant with its type and language, and listing selector signatures and types.
 */
package it.jrc.extract.data;

import it.jrc.extract.model.Type;
import it.jrc.extract.model.Variant;

import java.util.List;

public interface NormalizeStore {
    List<Variant> getVariantsByVariant(String variant, String keyword) throws DatabaseException;
    List<Variant> getVariantsByVariantSignature(String variant, int[] signature) throws DatabaseException;
    List<String> getSelectorsSignatures(String keyword);
    long[] store(int id, String variant, String type, String language) throws DatabaseException;
    List<Type> getTypes() throws DatabaseException;
}
