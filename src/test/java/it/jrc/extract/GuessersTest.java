/*
 * Runs four text processors on the sample grammars and resources under WEB-INF: the pooled variant
 * guesser, the number and time recogniser, the grammar-based guesser and the place matcher. Each
 * test builds an item with item(), runs one processor's process method on it, then reads back the
 * elements that processor appended under its own tag (emm:guess, emm:ifs, emm:vanniguess,
 * emm:georss). The variant guesser needs the pool started with init before getVariantGuessFor, and
 * needs its recogniser set with setVariantIfs before process. All paths are relative, so the tests
 * expect the project root as working directory.
 */
package it.jrc.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.extract.controller.VariantGuessPool;
import it.jrc.extract.service.GeoMatch;
import it.jrc.extract.service.VanniGuess;
import it.jrc.extract.service.VariantException;
import it.jrc.extract.service.VariantGuess;
import it.jrc.extract.service.VariantIfs;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * The guessers on the sample grammars of the web app: each adds its elements to an item.
 */
public class GuessersTest {

    /**
     * Relative to the project root; where a component needs a full path, the tests pass it through
     * getAbsolutePath.
     */
    static final String WEBINF = "src/main/webapp/WEB-INF/";

    /**
     * Only the text varies, with guid, language and title fixed, so the "pos" values asserted
     * below stay comparable: each is 6 more than the offset in the text.
     */
    private static RSSItem item(String text) {
        RSSItem rssi = new RSSItem();
        rssi.setGuid("g1");
        rssi.setLanguage("en");
        rssi.setTitle("News");
        rssi.setText(text);
        return rssi;
    }

    /**
     * Built fresh on each call, from the absolute recognition resource folder and the relative
     * types file.
     */
    private static VariantIfs ifs() throws VariantException {
        return new VariantIfs(new File(WEBINF + "resources/identifier_numex_timex_recognition").getAbsolutePath(),
                WEBINF + "extract/ifs_types.txt", false);
    }

    @Test
    public void variantGuess() throws Exception {
        VariantGuessPool pool = VariantGuessPool.getInstance();
        pool.init(new File(WEBINF + "extract").getAbsolutePath());
        // a pool stopped (servlet destroyed) and started again guesses again
        pool.term();
        pool.init(new File(WEBINF + "extract").getAbsolutePath());
        // After the restart a slot can be acquired again; release is paired with it so the pool is
        // left as it was.
        assertTrue(pool.acquire());
        pool.release();
        // The sample pool lists only English, yet the guesser returned for "de" still guesses on
        // this English text.
        VariantGuess vg = pool.getVariantGuessFor("de");
        // Without the recogniser there would be no emm:ifs element for the check on "2024" at the
        // end.
        vg.setVariantIfs(ifs());
        vg.doLocations();
        RSSItem rssi = item("In 2024 Mr John Smith met President Jane Doe of Acme Widgets Ltd in Springfield.");
        // The item already carries Jane Doe as a known person, so she is missing from the three
        // guesses.
        SimpleElement known = new SimpleElement("emm:entity", "Jane Doe");
        known.addAttribute("type", "p");
        rssi.addElement(known);
        vg.process(rssi, false);
        List<SimpleElement> lse = rssi.getElements("emm:guess");
        // The guesses come in text order: the person, then the organisation (type "o"), then the
        // place.
        assertEquals(3, lse.size());
        assertEquals("John Smith", lse.get(0).getValue());
        assertEquals("Mr", lse.get(0).getAttributeValue("titles"));
        // "John" starts at offset 11 of the text, and 11 + 6 gives 17.
        assertEquals("17", lse.get(0).getAttributeValue("pos"));
        assertEquals("hp_title", lse.get(0).getAttributeValue("rules"));
        assertEquals("o", lse.get(1).getAttributeValue("type"));
        // The place guess carries its name in the "name" attribute, where the person guess holds
        // it as the element value.
        assertEquals("Springfield", lse.get(2).getAttributeValue("name"));
        // a known entity is not guessed: its function is added to it
        assertEquals("President", known.getAttributeValue("functions"));
        assertEquals("2024", rssi.getElements("emm:ifs").get(0).getValue());
    }

    @Test
    public void variantIfs() throws Exception {
        // Two years and two percentages, one written with a space before "%" ("12 %") and one
        // without ("40%").
        RSSItem rssi = item("In 2024 prices rose 12 % and in 1999 by 40%.");
        ifs().process(rssi);
        List<SimpleElement> lse = rssi.getElements("emm:ifs");
        // Four elements in text order: 2024, "12 %", 1999 and "40%". The last one's "value"
        // attribute holds the bare number.
        assertEquals(4, lse.size());
        assertEquals("2024", lse.get(0).getValue());
        assertEquals("year", lse.get(0).getAttributeValue("type"));
        // "2024" is at offset 3 of the text, so 3 + 6 gives 9.
        assertEquals("9", lse.get(0).getAttributeValue("pos"));
        assertEquals("12 %", lse.get(1).getValue());
        assertEquals("percent", lse.get(1).getAttributeValue("type"));
        assertEquals("40", lse.get(3).getAttributeValue("value"));
    }

    @Test
    public void vanniGuess() throws Exception {
        VanniGuess vg = new VanniGuess(new File(WEBINF + "extract/vanni_grammar").getAbsolutePath(), false);
        RSSItem rssi = item("We met in Springfield at Acme Ltd in the morning.");
        vg.process(rssi);
        List<SimpleElement> lse = rssi.getElements("emm:vanniguess");
        // Springfield and Acme Ltd are found; "the morning" gives nothing.
        assertEquals(2, lse.size());
        assertEquals("Springfield", lse.get(0).getAttributeValue("name"));
        assertEquals("LOC", lse.get(0).getAttributeValue("type"));
        assertEquals("LOC-city", lse.get(0).getAttributeValue("subtype"));
        // Springfield starts at offset 10 (10 + 6 = 16), and "len" is its 11 characters.
        assertEquals("16", lse.get(0).getAttributeValue("pos"));
        assertEquals("11", lse.get(0).getAttributeValue("len"));
        assertEquals("ORG", lse.get(1).getAttributeValue("type"));
        // An organisation has no subtype, so the attribute is absent and reads back as null.
        assertEquals(null, lse.get(1).getAttributeValue("subtype"));
    }

    @Test
    public void geoMatch() throws Exception {
        GeoMatch gm = new GeoMatch(WEBINF + "resources");
        RSSItem rssi = item("Talks in Paris and in Nowhereville.");
        gm.process(rssi, false);
        List<SimpleElement> lse = rssi.getElements("emm:georss");
        // Only Paris is matched; the unknown Nowhereville adds no element.
        assertEquals(1, lse.size());
        assertEquals("Paris", lse.get(0).getValue());
        assertEquals("FR", lse.get(0).getAttributeValue("iso"));
        // The unmatched name is still in the description, which holds the item's text after
        // processing.
        assertTrue(rssi.getDescription().contains("Nowhereville"));
    }
}
