/*
 * Builds small matchers from inline pattern text and checks the matcher and its token tagger one
 * rule at a time. A pattern line is a pattern, a type and a subtype separated by tabs, and
 * patterns refer to tagger classes such as [NUM], [CAP] and [WS]. build writes the patterns,
 * compiles them with the caller's properties plus Name and EntryFile, reads the result into a new
 * instance and applies the settings. match tokenizes the text, tags it with a freshly initialized
 * tagger and prints each item's positions and type.
 */
package it.jrc.lt.core.component.flatpatternmatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.jrc.lt.core.component.Configuration;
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
 * Rules of the flat pattern matcher and its token tagger: repetition ranges and whitespace
 * tokens, output positions, case modes, match strategies, syntax errors.
 */
public class FlatPatternMatcherRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String content) throws Exception {
		File f = tmp.newFile();
		// tmp.newFile picks a unique name, so several writes in one test never overwrite each
		// other.
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static Properties props(String... keyValues) {
		Properties p = new Properties();
		// Alternating key and value; an odd count throws at the last key.
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return p;
	}

	/** Compiles the patterns, reads them back and applies the settings; null if compiling fails. */
	private AbstractFlatPatternMatcher build(String patterns, Properties compile, String... settings) throws Exception {
		// The caller's Properties object is modified here, gaining Name and EntryFile.
		compile.setProperty("Name", "test");
		compile.setProperty("EntryFile", write(patterns).getPath());
		File out = tmp.newFile();
		if (!AbstractFlatPatternMatcher.createInstance("basicFlatPatternMatcher").compile(Configuration.initializeFrom(compile),
				out.getPath()))
			return null;
		AbstractFlatPatternMatcher m = AbstractFlatPatternMatcher.createInstance("basicFlatPatternMatcher");
		assertTrue(m.readFromFile(out.getPath()));
		assertTrue(m.applySettings(Configuration.initializeFrom(props(settings))));
		return m;
	}

	private TokenTagger tagger() throws Exception {
		TokenTagger t = TokenTagger.getInstance("basicTokenTagger");
		// Each tagger line is a class name, a tab and a regular expression. [NUM] takes digit runs
		// and [CAP] an upper-case letter followed by lower-case ones. The @whitespace line names
		// the class returned for whitespace tokens, which is the [WS] that the WhitespaceCode
		// setting points to.
		assertTrue(t.initialize(write("[NUM]\t[0-9]+\n[CAP]\t\\p{Lu}\\p{Ll}+\n@whitespace\t[WS]\n").getPath()));
		return t;
	}

	private String match(AbstractFlatPatternMatcher m, String text, boolean whitespaceTokens) throws Exception {
		AbstractTokenizer tok = AbstractTokenizer.createInstance("basicTokenizer");
		if (whitespaceTokens)
			tok.produceWhitespaceTokens();
		// Each call initializes a new tagger from a new temporary file.
		ArrayList<AbstractDisjunctionOfFlatPatternMatcherItems> r = m.findMatch(tok.tokenize(text), text.toCharArray(), tagger());
		StringBuilder b = new StringBuilder();
		for (AbstractDisjunctionOfFlatPatternMatcherItems d : r)
			for (int i = 0; i < d.getNumberOfItems(); i++) {
				AbstractFlatPatternMatcherItem item = d.getItem(i);
				// An item prints as start, '-', end and type, then ';', for example '0-9money;'.
				// An empty string means no match.
				b.append(item.getStart()).append('-').append(item.getEnd()).append(item.getTypeAsString()).append(';');
			}
		return b.toString();
	}

	@Test
	public void rangesWithWhitespaceTokens() throws Exception {
		// Character ends are inclusive, so in '3 euro' the match ends at index 5. The repetition
		// takes up to three numbers along with the spaces between them. In '1 2 3 4 euro' the
		// match therefore begins at '2' (character 2) and the leading '1' is left out.
		AbstractFlatPatternMatcher m = build("[NUM]<1,3> [WS] euro\tmoney\tEUR\n", props("WhitespaceCode", "[WS]"));
		assertEquals("0-9money;", match(m, "3 500 euro", true));
		assertEquals("0-5money;", match(m, "3 euro", true));
		assertEquals("2-11money;", match(m, "1 2 3 4 euro", true));
	}

	@Test
	public void tokenPositionsAndCharacterPositions() throws Exception {
		// Token positions are inclusive: 'New York' is tokens 2-3 of in, the, New, York.
		// returnCharacterPositions switches the same instance to characters, where 'New York' is
		// 7-14, end inclusive.
		AbstractFlatPatternMatcher m = build("New York\tloc\tcity\n", props(), "OutputTokenPositions", "true");
		assertTrue(m.producesTokenPositions());
		assertEquals("2-3loc;", match(m, "in the New York", false));
		m.returnCharacterPositions();
		assertEquals("7-14loc;", match(m, "in the New York", false));
	}

	@Test
	public void caseModes() throws Exception {
		// Entries compiled as written do not match 'NEW YORK'. Compiled with DownCaseEntries and
		// read with CaseSensitive false, they match at 0-7.
		AbstractFlatPatternMatcher sensitive = build("New York\tloc\tcity\n", props());
		assertEquals("", match(sensitive, "NEW YORK", false));
		AbstractFlatPatternMatcher insensitive = build("New York\tloc\tcity\n", props("DownCaseEntries", "true"),
				"CaseSensitive", "false");
		assertFalse(insensitive.isCaseSensitive());
		assertEquals("0-7loc;", match(insensitive, "NEW YORK", false));
	}

	@Test
	public void matchStrategies() throws Exception {
		String text = "John Paul Jones";
		// Under LONGEST_MATCH only 'John Paul' (0-8) is reported, and the overlapping 'Paul Jones'
		// is not. all-longest-matches reports 'Paul Jones' at 5-14 as well.
		AbstractFlatPatternMatcher longest = build("[CAP] [CAP]\tname\tperson\n", props());
		assertEquals(AbstractFlatPatternMatcher.MatchStrategy.LONGEST_MATCH, longest.getMatchStrategy());
		assertEquals("0-8name;", match(longest, text, false));
		AbstractFlatPatternMatcher all = build("[CAP] [CAP]\tname\tperson\n", props(), "MatchStrategy", "all-longest-matches");
		assertEquals("0-8name;5-14name;", match(all, text, false));
	}

	@Test
	public void syntaxErrorsFailTheCompilation() throws Exception {
		// A range whose minimum exceeds its maximum, a range with one bound, and an unclosed
		// bracket each fail compile, so build returns null.
		assertNull(build("[NUM]<3,1> euro\tmoney\tEUR\n", props()));
		assertNull(build("[NUM]<1> euro\tmoney\tEUR\n", props()));
		assertNull(build("[NUM euro\tmoney\n", props()));
	}

	@Test
	public void taggerClassesAndErrors() throws Exception {
		TokenTagger t = tagger();
		// '42' gets exactly one class and 'Rome' gets [CAP]. 'rome' fits no class and gives an
		// empty list rather than null.
		assertEquals(1, t.tagToken("42").size());
		assertEquals("[CAP]", t.tagToken("Rome").get(0));
		assertEquals(0, t.tagToken("rome").size());
		assertEquals("[WS]", t.tagForWhiteSpaceToken());
		// Three things make initialize return false: a line with a space instead of a tab, a
		// regular expression that does not compile, and a missing file. An unknown tagger name
		// gives null.
		assertNull(TokenTagger.getInstance("noSuchTagger"));
		assertFalse(TokenTagger.getInstance("basicTokenTagger").initialize(write("[NUM] [0-9]+\n").getPath()));
		assertFalse(TokenTagger.getInstance("basicTokenTagger").initialize(write("[X]\t(\n").getPath()));
		assertFalse(TokenTagger.getInstance("basicTokenTagger").initialize(new File(tmp.getRoot(), "none").getPath()));
	}
}
