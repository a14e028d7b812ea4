/*
 * Runs the flat pattern matcher end to end on shipped English data. The shipped properties drive a
 * compile into a temporary file, whose bytes must equal the shipped .fpm. A fresh instance then
 * reads that file, takes empty settings and matches a tokenized sentence with a tagger initialized
 * from the shipped tagger file. show renders each disjunction as a sorted, '|'-joined string, so
 * the expected results do not depend on the order of items within a disjunction.
 */
package it.jrc.lt.core.component.flatpatternmatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The flat pattern matcher job: the shipped patterns are compiled (as the shipped compiled form), read back and matched, with
 * the shipped token tagger, in a tokenized text.
 */
public class FlatPatternMatcherJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compileReadBackAndMatch() throws Exception {
		Properties p = new Properties();
		// Data paths are relative, so the test must run with the project root as working
		// directory.
		try (FileInputStream in = new FileInputStream("data/flatpatternmatcher/EN/FlatPatternMatcher_EN.properties")) {
			p.load(in);
		}
		File out = tmp.newFile("EN.fpm");
		assertTrue(AbstractFlatPatternMatcher.createInstance("basicFlatPatternMatcher").compile(Configuration.initializeFrom(p),
				out.getPath()));
		// the shipped compiled form is the one this compile path makes
		assertArrayEquals(Files.readAllBytes(new File("data/flatpatternmatcher/EN/FlatPatternMatcher_EN.fpm").toPath()),
				Files.readAllBytes(out.toPath()));
		AbstractFlatPatternMatcher m = AbstractFlatPatternMatcher.createInstance("basicFlatPatternMatcher");
		assertTrue(m.readFromFile(out.getPath()));
		// Empty settings leave every setting at its default. hasBeenInitialized is checked once
		// both the read and applySettings have succeeded.
		assertTrue(m.applySettings(Configuration.initializeFrom(new Properties())));
		assertTrue(m.hasBeenInitialized());
		TokenTagger tagger = TokenTagger.getInstance("basicTokenTagger");
		assertTrue(tagger.initialize("data/flatpatternmatcher/EN/tagger.txt"));

		// Three disjunctions are expected in text order. '3 500 euro' spans the space inside the
		// number, and 'New York' carries two readings in one disjunction, location/city and
		// name/person.
		String text = "Mr Smith paid 3 500 euro in New York.";
		ArrayList<AbstractDisjunctionOfFlatPatternMatcherItems> r = m.findMatch(
				AbstractTokenizer.createInstance("basicTokenizer").tokenize(text), text.toCharArray(), tagger);
		assertEquals(3, r.size());
		assertEquals("Mr Smith=name/person", show(r.get(0), text));
		assertEquals("3 500 euro=money/EUR", show(r.get(1), text));
		assertEquals("New York=location/city|New York=name/person", show(r.get(2), text));
	}

	static String show(AbstractDisjunctionOfFlatPatternMatcherItems d, String text) {
		// The TreeSet sorts the strings and drops duplicates, so two items with equal text, type
		// and subtype show only once.
		TreeSet<String> s = new TreeSet<String>();
		for (int i = 0; i < d.getNumberOfItems(); i++) {
			AbstractFlatPatternMatcherItem item = d.getItem(i);
			s.add(item.getText(text) + "=" + item.getTypeAsString() + "/" + item.getSubTypeAsString());
		}
		return String.join("|", s);
	}
}
