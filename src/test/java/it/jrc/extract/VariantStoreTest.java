/*
 * Tests the variant store. VariantDatabase is an H2 store that each test creates empty in a
 * temporary folder and terminates afterwards. The tests cover adding, querying, updating,
 * soft-deleting and removing variants and profiles, running raw SQL through execute, and the three
 * numbered import and export formats, including loading an SQL export back into an emptied store.
 * VariantGzip is checked separately, loading its text format with init.
 */
package it.jrc.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.jrc.extract.data.VariantDatabase;
import it.jrc.extract.data.VariantGzip;
import it.jrc.extract.model.Profile;
import it.jrc.extract.model.Variant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The variant store: the H2 database with its import and export formats, and the gzip store.
 */
public class VariantStoreTest {

    /**
     * Also used by VariantRulesTest, so both open their stores with the same ponderation.
     */
    static final String PONDERATION = "src/main/webapp/WEB-INF/extract/ponderation";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VariantDatabase db;

    @Before
    public void open() throws Exception {
        db = new VariantDatabase();
        // init binds the store to a new folder per test, and create builds it empty. exportFormats
        // calls create again to empty it mid-test.
        db.init(new File(tmp.getRoot(), "variants").getAbsolutePath(), PONDERATION);
        db.create();
    }

    @After
    public void close() throws Exception {
        db.term();
    }

    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * JUnit makes a new instance for each test, so notes start empty every time.
     */
    private final List<String> notes = new ArrayList<>();
    /**
     * Keeps every non-null message and ignores the progress value.
     */
    private final VariantDatabase.ProcedureNotify notify = (message, progress) -> {
        if (message != null) {
            notes.add(message);
        }
    };

    @Test
    public void storeJobs() throws Exception {
        // addProfile returns the new variant's key at [0] and the profile id at [1]. The id is
        // passed on as an int.
        long[] merkel = db.addProfile("p", "h", "Angela Merkel", null);
        long a = db.addVariant((int) merkel[1], "g", "Angela Merkels", "+de,");
        long[] eu = db.addProfile("o", "h", "European Union", null);
        assertEquals(3, db.numVariants());
        // A fresh store knows four types. After the format 3 import only two are left.
        assertEquals(4, db.getTypes().size());
        assertEquals(2, db.getVariantsById((int) merkel[1]).size());
        assertEquals("Angela Merkel", db.getVariantsById((int) merkel[1]).get(0).getVariant());
        assertEquals(1, db.getVariantsByVariant("European Union", "o").size());
        assertEquals(0, db.getVariantsByVariant("European Union", "p").size());
        assertEquals(2, db.getVariantsByType("p").size());
        // The lower-case pattern matches both "Angela ..." variants, so this query does not depend
        // on case.
        assertEquals(2, db.queryVariantsBy("angela%").size());
        List<Profile> lp = db.queryProfilesBy("%union");
        assertEquals(1, lp.size());
        assertEquals((int) eu[1], lp.get(0).getId());
        // Only the profile's first name is canonical; the added variant of the same profile is
        // not.
        assertEquals(1, db.queryCanonicalVariantsBy("p", null).size());

        // update: variant text and type, moving a variant to another profile
        Variant v = db.getVariantByKey(a);
        v.setVariant("Angela D. Merkel");
        db.updateVariant(v);
        assertEquals("Angela D. Merkel", db.getVariantByKey(a).getVariant());
        // Moving the variant into the "o" profile gives it that profile's type.
        db.updateVariantProfile(a, (int) eu[1]);
        assertEquals("o", db.getVariantByKey(a).getType());
        assertEquals(2, db.getVariantsById((int) eu[1]).size());

        // the store interface: a new name opens a profile, a known one is not stored twice
        long[] r = db.store(-1, "p", "g", "Olaf Scholz");
        assertEquals(r[0], db.getVariantsByVariant("Olaf Scholz", null).get(0).getKey());
        // Storing a name the profile already has returns -1 as the key.
        assertEquals(-1, db.store((int) r[1], "p", "g", "Olaf Scholz")[0]);

        // soft delete, then permanent removal
        db.deleteProfile((int) r[1]);
        assertEquals(1, db.getVariantsDeleted().size());
        // A soft delete keeps the row: Merkel, the moved variant, European Union and Scholz still
        // count 4.
        assertEquals(4, db.numVariants());
        db.removeProfile((int) r[1]);
        db.removeVariant(a);
        // Removing the Scholz profile and the moved variant leaves 2.
        assertEquals(2, db.numVariants());

        // execute(): select with labels, errors as rows
        List<String[]> rows = db.execute("SELECT variant FROM variant ORDER BY key");
        assertEquals("VARIANT", rows.get(0)[0]);
        assertEquals("Angela Merkel", rows.get(1)[0]);
        assertTrue(db.execute("SELECT nothing FROM variant").get(0)[0].contains("NOTHING"));
    }

    @Test
    public void importFormats() throws Exception {
        File f12 = write("imp12.txt", "0\t5\tp\th\tAngela Merkel\t\n" + "0\t5\tp\th\tA. Merkel\t+de,\n"
                + "0\t7\to\th\tEuropean Union\n" + "0\tx\tp\th\tBad id\n" + "0\t8\tzz\th\tUnknown type\n"
                + "0\t9\tp\th\n");
        db.imp(f12, 1, notify);
        assertEquals(3, db.numVariants());
        assertTrue(notes.contains("file line #[4] ignored, cannot parse id [x]"));
        assertTrue(notes.contains("file line #[5] ignored, type [zz] is unknown"));
        assertTrue(notes.contains("file line #[6] ignored, wrong number of columns ([4])"));
        // Format 1 does not keep the file's ids: 5, 5 and 7 become profiles 1, 1 and 2.
        assertEquals(2, db.getVariantsById(1).size());

        // Format 2 keeps the ids, so profile 5 gets both Merkel lines and the sequence is moved to
        // the highest id read, 7.
        db.imp(f12, 2, notify);
        assertEquals(2, db.getVariantsById(5).size());
        assertEquals("+de,", db.getVariantsById(5).get(1).getLanguages());
        assertEquals("now sequence id current value is #[7]", notes.get(notes.size() - 1));
        // the id sequence goes on past the ids read
        assertEquals(8, db.addProfile("p", "h", "Olaf Scholz", null)[1]);

        // Format 3: a line with name and type opens a profile, and lines starting with a tab add
        // its variants. Afterwards the store holds only this file's four distinct names, not the
        // seven from before; the repeated "Angela Merkel" is stored once.
        File f3 = write("imp3.txt", "Angela Merkel\tp\n\tA. Merkel\n\tAngela Merkel\nEuropean Union\to\n\tEU\n");
        db.imp(f3, 3, notify);
        assertEquals(4, db.numVariants());
        // Key 2 is "A. Merkel", whose canonical variant is its profile's opening name.
        assertEquals("Angela Merkel", db.getCanonicalVariantByKey(2).getVariant());
        assertEquals(2, db.getTypes().size());
    }

    @Test
    public void exportFormats() throws Exception {
        long[] p = db.addProfile("p", "h", "Jean-Luc O'Neill", null);
        db.addVariant((int) p[1], "g", "J. O'Neill", "+en,");
        File e1 = tmp.newFile("e1.txt");
        File e2 = tmp.newFile("e2.txt");
        File e3 = tmp.newFile("e3.sql");
        db.exp(e1, 1);
        db.exp(e2, 2);
        db.exp(e3, 3);
        // Format 1 writes key, profile id, type, source, name and languages, here empty. The first
        // line is the profile's canonical name.
        assertEquals("1\t1\tp\th\tJean-Luc O'Neill\t", Files.readAllLines(e1.toPath()).get(0));
        // Format 2 drops the source and adds a flag and the signature "j. nl". The same signature
        // finds the reloaded row at the end.
        assertEquals("2\t1\tp\tJ. O'Neill\t+en,\tfalse\tj. nl", Files.readAllLines(e2.toPath()).get(1));

        // the insert statements load into an empty store
        db.create();
        assertEquals(0, db.numVariants());
        for (String sql : Files.readAllLines(e3.toPath())) {
            // Each exported statement inserts one row.
            assertEquals("done, #1 update count", db.execute(sql).get(0)[0]);
        }
        db.execute("commit");
        assertEquals(2, db.numVariants());
        Variant v = db.getVariantByKey(2);
        assertEquals("J. O'Neill", v.getVariant());
        // The source lost from format 2 survives the SQL round trip.
        assertEquals("g", v.getSource());
        assertEquals(1, db.getVariantsByVariantSignature("j. nl", null).size());
    }

    @Test
    public void gzipStore() throws Exception {
        // A "+" in a name reads back as a space: "Angela+Merkel" becomes the canonical "Angela
        // Merkel".
        File f = write("variants.txt", "header\n" + "#\t3\t11\n" + "1\tP\tu\tAngela+Merkel\n" + "1\tP\tde\tMerkel\n"
                + "0\tP\ten\tMerkel\n" + "#\t1\t12\n" + "0\tO\tu\tEU\n");
        VariantGzip vg = new VariantGzip();
        vg.init(f.getAbsolutePath(), true);
        assertEquals(3, vg.numVariants());
        assertEquals(2, vg.getVariantsByType("p").size());
        Variant merkel = vg.getVariantByKey(1);
        assertTrue(merkel.isValidIn("de") || merkel.isInvalidIn("en"));
        assertEquals("Angela Merkel", vg.getCanonicalVariantByKey(1).getVariant());
        // Key 2 is loaded but reads back as invalid, and nothing has key 3.
        assertTrue(vg.getVariantByKey(2).isInvalid());
        assertNull(vg.getVariantByKey(3));
        vg.term();
    }
}
