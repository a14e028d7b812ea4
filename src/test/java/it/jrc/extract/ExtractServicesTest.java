/*
 * Runs the name services and gazetteer tools against the sample data and a fresh variant database
 * in a temporary folder. The database is created before each test and closed after it. Each
 * service test builds an RSSItem, runs one service over it, and checks the elements it added or
 * changed and, for normalisation, the database rows it wrote. The gazetteer tests run the tools'
 * main methods on input files and compare the files they write.
 */
package it.jrc.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.extract.data.VariantDatabase;
import it.jrc.extract.service.Convert;
import it.jrc.extract.service.ExpressionMatch;
import it.jrc.extract.service.SeedListCreation;
import it.jrc.extract.service.VariantMatch;
import it.jrc.extract.service.VariantNormalize;
import it.jrc.extract.tools.SignatureHelper;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The name services (match, normalise, expressions) and the gazetteer tools, on the sample data.
 */
public class ExtractServicesTest {

    /**
     * Relative path, so the tests must run from the project root.
     */
    static final String SAMPLE = "src/main/webapp/WEB-INF/extract/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VariantDatabase db;

    @Before
    public void open() throws Exception {
        db = new VariantDatabase();
        // Uses the same ponderation as VariantStoreTest, so both tests build names the same way.
        db.init(new File(tmp.getRoot(), "variants").getAbsolutePath(), VariantStoreTest.PONDERATION);
        db.create();
    }

    @After
    public void close() throws Exception {
        // VariantNormalize is reached through getInstance, so it is terminated after every test to
        // keep one test's init from carrying over; this runs before the database it was given is
        // closed.
        VariantNormalize.getInstance().term();
        db.term();
    }

    /**
     * Every item gets the same title, so only the text and language differ between tests.
     */
    private static RSSItem item(String guid, String language, String text) {
        RSSItem rssi = new RSSItem();
        rssi.setGuid(guid);
        rssi.setLanguage(language);
        rssi.setTitle("Talks");
        rssi.setText(text);
        return rssi;
    }

    /**
     * The guess carries type "p", the type the profiles below are created with.
     */
    private static SimpleElement guess(String name) {
        SimpleElement se = new SimpleElement("emm:guess", name);
        se.addAttribute("name", name);
        se.addAttribute("type", "p");
        return se;
    }

    @Test
    public void variantMatch() throws Exception {
        // Index 1 of the returned array is compared with an element's id attribute, and index 0
        // with its ke attribute.
        long[] merkel = db.addProfile("p", "h", "Angela Merkel", null);
        db.addVariant((int) merkel[1], "g", "Frau Merkel", "+de,");
        db.addProfile("p", "h", "Olaf Scholz", "-en,");
        // Added and deleted at once, so Boris Johnson must not match.
        db.deleteProfile((int) db.addProfile("p", "h", "Boris Johnson", null)[1]);
        long[] macron = db.addProfile("p", "h", "Emmanuel Macron", "-fr,");
        db.addProfile("o", "h", "European Union", "+de,");
        VariantMatch vm = new VariantMatch(db);
        // Each type to be matched is initialised on its own.
        vm.init("p", Character.UNASSIGNED);
        vm.init("o", Character.UNASSIGNED);
        RSSItem rssi = item("g1", "en", "Angela Merkel met Olaf Scholz, Boris Johnson and Emmanuel Macron "
                + "at the European Union. Later Frau Merkel and Angela Merkel left.");
        vm.process(rssi);
        List<SimpleElement> lse = rssi.getElements("emm:entity");
        // validity is read on the canonical variant: Frau Merkel counts in English too
        assertEquals(3, lse.size());
        SimpleElement se = lse.get(0);
        assertEquals("Angela Merkel", se.getValue());
        assertEquals(String.valueOf(merkel[1]), se.getAttributeValue("id"));
        assertEquals("7,117", se.getAttributeValue("pos"));
        assertEquals("Frau Merkel", lse.get(1).getValue());
        // A variant match names its profile's canonical form.
        assertEquals("Angela Merkel", lse.get(1).getAttributeValue("name"));
        assertEquals("Emmanuel Macron", lse.get(2).getValue());
        assertEquals(String.valueOf(macron[0]), lse.get(2).getAttributeValue("ke"));
    }

    @Test
    public void variantNormalize() throws Exception {
        long[] merkel = db.addProfile("p", "h", "Angela Merkel", null);
        db.addProfile("p", "h", "Olaf Scholz", "-en,");
        VariantNormalize vn = VariantNormalize.getInstance();
        vn.init(VariantStoreTest.PONDERATION, db, new SignatureHelper(VariantStoreTest.PONDERATION));
        RSSItem rssi = item("g1", "en", "text");
        // The four guesses cover a misspelt known name, an exact name barred in English, and two
        // unknown names.
        rssi.addElement(guess("Angela Merkell"));
        rssi.addElement(guess("Olaf Scholz"));
        rssi.addElement(guess("Kim Jong Un"));
        rssi.addElement(guess("Mr Nobody"));
        vn.process(rssi);
        List<SimpleElement> lse = rssi.getElements("emm:guess");
        // by distance, stored as a new variant of the profile
        assertEquals(String.valueOf(merkel[1]), lse.get(0).getAttributeValue("id"));
        assertEquals(1, db.getVariantsByVariant("Angela Merkell", "p").size());
        // exact, not valid in English
        assertEquals("0", lse.get(1).getAttributeValue("id"));
        // new names open new profiles
        String kim = lse.get(2).getAttributeValue("id");
        // The id written on the guess is the id of the variant stored for it.
        assertEquals(kim, String.valueOf(db.getVariantsByVariant("Kim Jong Un", "p").get(0).getId()));
        // Each unknown name gets its own id.
        assertTrue(!kim.equals(lse.get(3).getAttributeValue("id")));
        // Five variants: the two profile names, the stored misspelling and the two new names.
        assertEquals(5, db.numVariants());
        assertTrue(vn.getStatistics().contains("- original: decisive #<b>2</b> turns, <i>50.000000%</i>"));
    }

    @Test
    public void signatures() throws Exception {
        SignatureHelper sh = new SignatureHelper(VariantStoreTest.PONDERATION);
        // getSignatures returns a list; getSignature keeps a space between the signatures of the
        // words, and getSolidSignature drops the spaces between words.
        assertEquals(Arrays.asList("mskv"), sh.getSignatures("Москва"));
        assertEquals("flp mlr", sh.getSignature("Philip Müller"));
        assertEquals("flpmlr", sh.getSolidSignature("Phi lip Müller"));
        assertEquals("i", sh.getSignature("Aua"));
    }

    @Test
    public void expressionMatch() throws Exception {
        ExpressionMatch em = new ExpressionMatch(null);
        em.init("sample", new FileInputStream(SAMPLE + "expressions.xml"));
        RSSItem rssi = item("g1", "en", "It costs 250 EUR, not 12 ABC; write to info@example.org.");
        // A null filter applies every expression in the file; "12 ABC" still yields nothing.
        em.process(rssi, null);
        List<SimpleElement> lse = rssi.getElements("emm:custom");
        assertEquals(2, lse.size());
        assertEquals("250 EUR", lse.get(0).getValue());
        assertEquals("money", lse.get(0).getAttributeValue("type"));
        assertEquals("EUR", lse.get(0).getAttributeValue("currency"));
        assertEquals("EUR 250", lse.get(0).getAttributeValue("name"));
        assertEquals("16", lse.get(0).getAttributeValue("pos"));
        assertEquals("info@example.org", lse.get(1).getAttributeValue("name"));

        RSSItem other = item("g2", "en", "250 EUR and a@b.com");
        // With the filter set to email, only the email address is reported and the amount is
        // skipped.
        em.process(other, new String[] { "email" });
        assertEquals(1, other.getElements("emm:custom").size());
        assertEquals("email", other.getElements("emm:custom").get(0).getAttributeValue("type"));
    }

    @Test
    public void gazetteerTools() throws Exception {
        File lexicon = new File(tmp.getRoot(), "lexicon.txt");
        // Each lexicon line has the form "name | GTYPE>type", with "| GSUBTYPE>subtype" added when
        // there is a subtype.
        Convert.main(new String[] { SAMPLE + "gazetteer.txt", lexicon.getPath() });
        assertEquals(Arrays.asList("Angela Merkel | GTYPE>person", "Angela Dorothea Merkel | GTYPE>person",
                "European Union | GTYPE>org | GSUBTYPE>ORG-POL", "Europäische Union | GTYPE>org | GSUBTYPE>ORG-POL",
                "New York | GTYPE>location | GSUBTYPE>LOC-CITY", "New York City | GTYPE>location | GSUBTYPE>LOC-CITY"),
                Files.readAllLines(lexicon.toPath(), StandardCharsets.UTF_8));

        File seeds = tmp.newFolder("seeds");
        // One seed file is written per language, each line holding a name, a tab and a number.
        SeedListCreation.main(new String[] { SAMPLE + "gazetteer.txt", seeds.getPath() });
        assertEquals(new HashSet<>(Arrays.asList("at_gazetteer.txt", "de_gazetteer.txt", "en_gazetteer.txt",
                "fr_gazetteer.txt", "it_gazetteer.txt")), new HashSet<>(Arrays.asList(seeds.list())));
        assertEquals(new HashSet<>(Arrays.asList("Angela Merkel\t2", "Angela Dorothea Merkel\t2", "A. Merkel\t1",
                "Europäische Union\t2")), new HashSet<>(Files.readAllLines(new File(seeds, "de_gazetteer.txt").toPath(),
                StandardCharsets.UTF_8)));
    }

    @Test
    public void convertKeepsALastRecordWithoutVariants() throws Exception {
        File gazetteer = new File(tmp.getRoot(), "gazetteer.txt");
        File lexicon = new File(tmp.getRoot(), "lexicon.txt");
        // The last record has no variants and no newline-separated follow-up, and it must still
        // reach the lexicon, with LOC-SKY mapped to type location.
        Files.write(gazetteer.toPath(), "European Union\tORG-POL\nAurora Borealis\tLOC-SKY\n".getBytes(StandardCharsets.UTF_8));
        Convert.main(new String[] { gazetteer.getPath(), lexicon.getPath() });
        assertEquals(Arrays.asList("European Union | GTYPE>org | GSUBTYPE>ORG-POL", "Aurora Borealis | GTYPE>location | GSUBTYPE>LOC-SKY"),
                Files.readAllLines(lexicon.toPath(), StandardCharsets.UTF_8));
    }
}
