/*
 * Checks multextMorphology rules on tiny dictionaries compiled from inline lines. Each line is
 * form, lemma and MSD separated by tabs, where '=' as lemma stands for the form itself, as 'anno'
 * shows. build compiles with the given LanguageCode into a temporary file, reads it back, and
 * returns null when compile fails. findMatch turns a token list into one disjunction per word,
 * with character positions whose ends are inclusive.
 */
package it.jrc.lt.core.component.morphology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the morphology: case modes, output for unknown words, the language-specific
 * treatments of split tokens, and a malformed source.
 */
public class MorphologyRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AbstractMorphology build(String languageCode, String... lines) throws Exception {
		File src = tmp.newFile();
		// Lines are joined with '\n', so the last line has no trailing newline.
		Files.write(src.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		Properties p = new Properties();
		p.setProperty("Name", "test");
		p.setProperty("EntryFile", src.getPath());
		// The language code is numeric: '5' reads back as Italian and '999' makes compile fail.
		p.setProperty("LanguageCode", languageCode);
		File out = tmp.newFile();
		AbstractMorphology m = AbstractMorphology.createInstance("multextMorphology");
		if (!m.compile(Configuration.initializeFrom(p), out.getPath()))
			return null;
		AbstractMorphology read = AbstractMorphology.createInstance("multextMorphology");
		assertTrue(read.readFromFile(out.getPath()));
		return read;
	}

	private static ArrayList<AbstractTokenItem> tokens(String text) {
		return AbstractTokenizer.createInstance("basicTokenizer").tokenize(text);
	}

	private static Configuration settings(String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return Configuration.initializeFrom(p);
	}

	@Test
	public void caseModes() throws Exception {
		// The default case mode matches only one way round. 'Cats' finds the lower-case entry
		// 'cats', but 'london' does not find 'London'. With CaseSensitive true, 'Cats' no longer
		// matches.
		AbstractMorphology m = build("1", "cats\tcat\tNcnp", "London\t=\tNp");
		assertNotNull(m.search("Cats"));
		assertEquals("cat", new String(m.search("Cats").getItem(0).getLemma()));
		assertNull(m.search("london"));
		assertTrue(m.applySettings(settings("CaseSensitive", "true")));
		assertNull(m.search("Cats"));
		assertNotNull(m.search("cats"));
	}

	@Test
	public void unknownWordsInFindMatch() throws Exception {
		// 'xyzzy' is not in the dictionary yet still yields a disjunction with the UNKNOWN code
		// over characters 5-9. 'walk' has two entries, so its disjunction holds two items.
		AbstractMorphology m = build("1", "cats\tcat\tNcnp", "walk\t=\tVmn", "walk\t=\tNcns");
		String text = "cats xyzzy walk";
		ArrayList<AbstractDisjunctionOfMorphologyItems> r = m.findMatch(tokens(text), text.toCharArray());
		assertEquals(3, r.size());
		assertEquals(MultextPartOfSpeech.UNKNOWN.getCode(), r.get(1).getItem(0).getPos());
		assertEquals(5, r.get(1).getItem(0).getStart());
		assertEquals(9, r.get(1).getItem(0).getEnd());
		assertEquals(2, r.get(2).getNumberOfItems());

		// With OutputForUnknownWords false the unknown word is dropped, so the second result is
		// now 'walk' at 11.
		assertTrue(m.applySettings(settings("OutputForUnknownWords", "false")));
		r = m.findMatch(tokens(text), text.toCharArray());
		assertEquals(2, r.size());
		assertEquals(11, r.get(1).getItem(0).getStart());
	}

	@Test
	public void englishContractionSpansItsTokens() throws Exception {
		// 'don't' is found as one form though it spans several tokens. Its item covers 0-4 and
		// 'go' starts at 6.
		AbstractMorphology m = build("1", "don't\tdo\tVmip", "go\t=\tVmn");
		String text = "don't go";
		ArrayList<AbstractDisjunctionOfMorphologyItems> r = m.findMatch(tokens(text), text.toCharArray());
		assertEquals(2, r.size());
		AbstractMorphologyItem item = r.get(0).getItem(0);
		assertEquals("do", new String(item.getLemma()));
		assertEquals(0, item.getStart());
		assertEquals(4, item.getEnd());
		assertEquals(6, r.get(1).getItem(0).getStart());
	}

	@Test
	public void italianElisionSpansTheApostrophe() throws Exception {
		// In 'dell'anno', 'dell'' is found as a preposition ending at the apostrophe (index 4),
		// and 'anno' follows as its own item.
		AbstractMorphology m = build("5", "dell'\tdi\tSp", "anno\t=\tNcms");
		assertEquals(Language.ITALIAN, m.getLanguage());
		String text = "dell'anno";
		ArrayList<AbstractDisjunctionOfMorphologyItems> r = m.findMatch(tokens(text), text.toCharArray());
		assertEquals(2, r.size());
		assertEquals('S', r.get(0).getItem(0).getPos());
		assertEquals(4, r.get(0).getItem(0).getEnd());
		assertEquals("anno", new String(r.get(1).getItem(0).getLemma()));
	}

	@Test
	public void lineWithoutThreeFieldsFailsTheCompilation() throws Exception {
		// A line with two or with four fields fails the whole compile, even when other lines are
		// well formed.
		assertNull(build("1", "cats\tcat\tNcnp", "dogs\tdog"));
		assertNull(build("1", "cats\tcat\tNcnp", "dogs\tdog\tNcnp\textra"));
		// an unknown part of speech fails it too
		assertNull(build("1", "dogs\tdog\tZcnp"));
		assertNull(build("999", "cats\tcat\tNcnp"));
	}
}
