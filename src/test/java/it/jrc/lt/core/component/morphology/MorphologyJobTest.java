/*
 * Compiles the shipped English MULTEXT sample from its properties into a temporary file and
 * compares it byte for byte with the shipped .mor. A fresh instance then reads the file and the
 * lookups are checked. The lookups take a word form and return lemmas, a part-of-speech string, or
 * a disjunction of items, each holding a lemma, a part-of-speech character and tag characters.
 */
package it.jrc.lt.core.component.morphology;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.jrc.lt.core.component.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The morphology job: the shipped MULTEXT sample is compiled from its text by the project's
 * compile path, read back and looked up.
 */
public class MorphologyJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compileReadBackAndLookUp() throws Exception {
		Properties p = new Properties();
		// Data paths are relative, so the test must run from the project root.
		try (FileInputStream in = new FileInputStream("data/morphology/EN/Multext_Morphology_EN.properties")) {
			p.load(in);
		}
		File out = tmp.newFile("EN.mor");
		AbstractMorphology compiler = AbstractMorphology.createInstance("multextMorphology");
		assertTrue(compiler.compile(Configuration.initializeFrom(p), out.getPath()));
		// the shipped compiled form is the one this compile path makes
		assertArrayEquals(Files.readAllBytes(new File("data/morphology/EN/Multext_Morphology_EN.mor").toPath()),
				Files.readAllBytes(out.toPath()));

		AbstractMorphology m = AbstractMorphology.createInstance("multextMorphology");
		assertTrue(m.readFromFile(out.getPath()));
		assertTrue(m.hasBeenInitialized());
		assertEquals(Language.ENGLISH, m.getLanguage());

		assertArrayEquals(new String[] { "walk" }, m.getLemma("walked".toCharArray()));
		assertEquals("V", m.getPartOfSpeech("went"));
		// 'walks' has two parts of speech, so the string holds two one-character codes.
		assertEquals(2, m.getPartOfSpeech("walks").length());
		AbstractDisjunctionOfMorphologyItems r = m.search("went");
		assertEquals(1, r.getNumberOfItems());
		AbstractMorphologyItem item = r.getItem(0);
		assertEquals("go", new String(item.getLemma()));
		assertEquals('V', item.getPos());
		assertEquals("mis", new String(item.getTags()));
		// getTags returns the tag characters after the part of speech, while getTag picks one tag
		// by attribute name.
		assertEquals('s', item.getTag("Tense"));
		// An unknown form gives null, not an empty disjunction.
		assertNull(m.search("xyzzy"));
		assertTrue(m.contains("Paris".toCharArray()));
	}
}
