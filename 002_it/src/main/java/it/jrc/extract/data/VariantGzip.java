/*
 * Loads variants from a tab-separated UTF-8 file, gzip-compressed or plain, into one in-memory
 * list, and answers key, type and canonical lookups from that list. init must run before any
 * lookup. It fills the list in file order and gives each variant a key equal to its list index,
 * which the key lookups rely on. term drops the list, so later lookups need a fresh init.
 */
package it.jrc.extract.data;

import it.jrc.extract.model.Variant;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class VariantGzip implements MatchStore {
    /**
     * After a skipped header line, each group starts with a line of "#", a line count and a group
     * id. Exactly that many lines of id, type, language and variant text follow, so the count must
     * not exceed the lines left.
     */
    public void init(String gzipfile, boolean plain) throws DatabaseException {
        _lvariant = new ArrayList<Variant>();
        try {
            // read lines from file
            BufferedReader br = null;
            if (plain) {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(gzipfile), "UTF-8"));
            } else {
                br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(gzipfile)), "UTF-8"));
            }
            // skip first line
            br.readLine();
            long key = 0L;
            String line = null;
            while ((line = br.readLine()) != null) {
                // read variant lines with same id
                String[] as = line.split("\t");
                if ( ! "#".equals(as[0])) {
                    throw new DatabaseException("file format not as expected");
                }
                int lc = Integer.parseInt(as[1]);
                String gid = as[2];
                List<String> ls = new ArrayList<String>();
                for (int i = 0; i < lc; ++i) {
                    ls.add(br.readLine());
                }

                // compact variant lines to a single variant
                Map<String, Variant> m = new LinkedHashMap<String, Variant>();
                for (String s : ls) {
                    as = s.split("\t");
                    String id = as[0];
                    String type = as[1];
                    String language = as[2];
                    String variant = as[3];

                    // A "u" line must come first for its text; a second one, or one after a
                    // language line for that text, is rejected. Id "0" marks the variant invalid,
                    // any other id valid.
                    if ("u".equals(language)) {
                        if (m.get(variant) != null) {
                            throw new DatabaseException("file format not as expected");
                        }
                        Variant v = new Variant(-1L, Integer.parseInt(gid), type.toLowerCase(), "z", variant, null);
                        m.put(variant, v);
                        if ("0".equals(id)) {
                            v.setInvalid();
                        } else {
                            v.setValid();
                        }
                    } else {
                        Variant v = m.get(variant);
                        if (v == null) {
                            v = new Variant(-1L, Integer.parseInt(gid), type.toLowerCase(), "z", variant, null);
                            m.put(variant, v);
                        }
                        // Copies the languages collected so far and appends this line's language;
                        // id "0" records the variant as invalid in them, any other id as valid.
                        String[] al = new String[v.getLanguagesAsArray().length + 1];
                        System.arraycopy(v.getLanguagesAsArray(), 0, al, 0, v.getLanguagesAsArray().length);
                        al[al.length - 1] = language;
                        if ("0".equals(id)) {
                            v.setInvalidIn(al);
                        } else {
                            v.setValidIn(al);
                        }
                    }
                }

                // make final variants
                for (Variant v : m.values()) {
                    // Keys run on across groups: groups yielding 2 and 3 variants get keys 0-1 and
                    // 2-4, matching their list positions.
                    _lvariant.add(new Variant(key++, v.getId(), v.getType(), v.getSource(), v.getVariant(), v.getLanguages()));
                }
            }
            br.close();
        } catch (IOException ioex) {
            throw new DatabaseException(ioex);
        }
    }

    public void term() throws DatabaseException {
        _lvariant = null;
    }

    public int numVariants() throws DatabaseException {
        return _lvariant.size();
    }

    public List<Variant> getVariants() throws DatabaseException {
        return _lvariant;
    }

    public Variant getVariantByKey(long key) throws DatabaseException {
        // Relies on keys equalling list indices; keys outside the list, negatives included, give
        // null.
        int i = (int)key;
        if (i < 0 || i >= _lvariant.size()) {
            return null;
        }
        Variant result = _lvariant.get(i);
        if (result == null) {
            return null;
        }
        if (result.getKey() != key) {
            throw new AssertionError();
        }
        return result;
    }

    public Variant getCanonicalVariantByKey(long key) throws DatabaseException {
        int i = (int)key;
        if (i < 0 || i >= _lvariant.size()) {
            return null;
        }
        Variant variant = _lvariant.get(i);
        if (variant == null) {
            return null;
        }
        if (variant.getKey() != key) {
            throw new AssertionError();
        }
        // Walks back to the earliest variant of the run with the same id, skipping id-0 entries
        // and stopping at any other id. For ids 7,0,7,7 at indices 3-6 and key 6: index 5 is
        // taken, 4 is skipped, 3 is taken, and index 2 differs, so index 3 is returned.
        Variant result = variant;
        while (i > 0) {
            --i;
            Variant v = _lvariant.get(i);
            if (variant.getId() == v.getId()) {
                result = v;
                continue;
            }
            if (0 == v.getId()) {
                continue;
            }
            break;
        }
        // TODO: use a flavor of Variant
        result = new Variant(result.getKey(), result.getId(), result.getType(), result.getSource(), result.getVariant().replace('+', ' '), null);
        return result;
    }

    /**
     * Exact match on types that were lower-cased on load, so an argument with capitals finds
     * nothing.
     */
    public List<Variant> getVariantsByType(String type) throws DatabaseException {
        List<Variant> result = new ArrayList<Variant>();
        for (Variant v : _lvariant) {
            if (type.equals(v.getType())) {
                result.add(v);
            }
        }
        return result;
    }

    private List<Variant> _lvariant;
}
