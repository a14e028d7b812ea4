package it.jrc.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.jrc.extract.data.VariantDatabase;
import it.jrc.extract.model.Variant;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the variant store rests on: language validity, the canonical variant of a profile,
 * the look-up by signature.
 */
public class VariantRulesTest {

    /**
     * A fresh folder per test, so every test starts on an empty database file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VariantDatabase db;

    @Before
    public void open() throws Exception {
        db = new VariantDatabase();
        // The ponderation path is the one VariantStoreTest uses; create() then builds the empty
        // tables.
        db.init(new File(tmp.getRoot(), "variants").getAbsolutePath(), VariantStoreTest.PONDERATION);
        db.create();
    }

    @After
    public void close() throws Exception {
        // Runs after a failing test too, so the database is closed before the folder is deleted.
        db.term();
    }

    @Test
    public void languageValidity() throws Exception {
        // The returned pair is used as {key of the profile's first variant, profile id}: p[0] as a
        // variant key, p[1] as an id.
        long[] p = db.addProfile("p", "h", "Angela Merkel", null);
        // Languages are codes with '+' (valid in) or '-' (invalid in), each closed by a comma; a
        // variant given none, like the profile's name, is valid everywhere.
        long de = db.addVariant((int) p[1], "h", "Merkel", "+de,+at,");
        long en = db.addVariant((int) p[1], "h", "Mrs Merkel", "-en,");
        assertTrue(db.getVariantByKey(p[0]).isValid());
        Variant vde = db.getVariantByKey(de);
        assertTrue(vde.isValidIn("de") && vde.isValidIn("at"));
        // Valid only in listed languages means not valid in general, and "a" must not match as the
        // start of "at".
        assertFalse(vde.isValid() || vde.isValidIn("en") || vde.isValidIn("a"));
        Variant ven = db.getVariantByKey(en);
        assertTrue(ven.isInvalidIn("en"));
        // Likewise "e" must not match "en", and one negative language does not make the variant
        // invalid everywhere.
        assertFalse(ven.isInvalid() || ven.isInvalidIn("e"));
        // Both setters replace the whole list: "+de,+at," becomes "-fr,-it,", then "+fr,".
        vde.setInvalidIn(new String[] { "fr", "it" });
        assertEquals("-fr,-it,", vde.getLanguages());
        vde.setValidIn(new String[] { "fr" });
        assertEquals("+fr,", vde.getLanguages());

        // a soft-deleted variant or profile reads back as invalid everywhere
        db.deleteVariant(de);
        assertTrue(db.getVariantByKey(de).isInvalid());
        assertFalse(db.getVariantByKey(en).isInvalid());
        db.deleteProfile((int) p[1]);
        // Three, not four: the variant already deleted is counted once with the profile's other
        // two.
        assertEquals(3, db.getVariantsDeleted().size());
        for (Variant v : db.getVariantsById((int) p[1])) {
            assertTrue(v.isInvalid());
        }
    }

    @Test
    public void canonicalVariant() throws Exception {
        long[] p = db.addProfile("p", "h", "Angela Merkel", null);
        long b = db.addVariant((int) p[1], "h", "A. Merkel", "+en,");
        long c = db.addVariant((int) p[1], "h", "Merkel", "+de,");
        // Before any change the profile's first variant is canonical for all of its variants.
        assertEquals(p[0], db.getCanonicalVariantByKey(c).getKey());

        db.updateVariantCanonical(b);
        assertEquals(b, db.getCanonicalVariantByKey(p[0]).getKey());
        // A null type or pattern drops that filter.
        assertEquals(1, db.queryCanonicalVariantsBy("p", "A.%").size());
        // The pattern matches the profile's original name, yet the canonical variant is what comes
        // back.
        assertEquals("A. Merkel", db.queryCanonicalVariantsBy(null, "Angela%").get(0).getVariant());
        assertEquals(0, db.queryCanonicalVariantsBy("o", null).size());

        // removing the canonical variant promotes another of the profile (the first by languages)
        db.removeVariant(b);
        assertEquals(p[0], db.getCanonicalVariantByKey(c).getKey());
        // a profile moved into another loses its canonical variants and takes the target's type
        long[] q = db.addProfile("o", "h", "Merkel Group", null);
        db.updateProfileId((int) p[1], (int) q[1]);
        List<Variant> lv = db.getVariantsById((int) q[1]);
        // The target's own variant plus p[0] and c; b was removed above.
        assertEquals(3, lv.size());
        assertEquals("Merkel Group", lv.get(0).getVariant());
        assertEquals("o", lv.get(2).getType());
        assertEquals(q[0], db.getCanonicalVariantByKey(c).getKey());
        // moving to a free id keeps the canonical variant
        db.updateProfileId((int) q[1], 99);
        assertEquals(q[0], db.getCanonicalVariantByKey(c).getKey());
        assertEquals(3, db.getVariantsById(99).size());
    }

    @Test
    public void signatureLookUp() throws Exception {
        db.addProfile("p", "h", "Muammar Gaddafi", null);
        db.addProfile("p", "h", "Moammar Kadhafi", null);
        db.addProfile("p", "h", "Gerhard Schröder", null);
        // vowels, case, accents and doubled letters do not count
        assertEquals(1, db.getVariantsByVariantSignature("mmr gdf", null).size());
        assertEquals(1, db.getVariantsByVariantSignature("grhrd skhrdr", null).size());
        // an exact signature with no wildcard is not a LIKE pattern
        assertEquals(0, db.getVariantsByVariantSignature("mmr", null).size());
        assertEquals(2, db.getVariantsByVariantSignature("mmr %", null).size());
        // '_' stands for exactly one letter, so "g_f" matches "gdf".
        assertEquals(1, db.getVariantsByVariantSignature("mmr g_f", null).size());

        // the selectors of a longer spelling: one-letter wildcards and cut letters at either end
        List<String> ls = db.getSelectorsSignatures("Muammar Gaddafiz");
        // The spelling's own signature comes first among its selectors.
        assertEquals("mmr gdfz", ls.get(0));
        assertTrue(ls.contains("mmr gdfz_"));
        assertTrue(ls.contains("mmr gdf_"));
        assertTrue(ls.contains("_mr gdfz"));
        assertTrue(ls.contains("mmr % gdfz"));
        assertTrue(ls.contains("mmr gdf"));
        // No stored signature has a fourth letter in the second word.
        assertTrue(db.getVariantsByVariantSignature("mmr gdf_", null).isEmpty());
        assertEquals("Muammar Gaddafi", db.getVariantsByVariantSignature("mmr gdf", null).get(0).getVariant());
        // one-element signatures give no "% " patterns
        for (String s : db.getSelectorsSignatures("Gaddafi")) {
            assertFalse(s.contains("%"));
        }
    }
}
