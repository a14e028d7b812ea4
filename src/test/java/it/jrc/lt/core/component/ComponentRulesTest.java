/*
 * Exercises the shared component layer through its public factories: a Configuration built from
 * key/value pairs, compile into a temporary file, readFromFile back, applySettings, then the
 * component's own lookup (findMatch, tokenize or segment). The helpers work in that order: file
 * writes UTF-8 source lines into the temporary folder and returns their path, config pairs keys
 * with values, and gazetteer compiles a basicGazetteer from such files and reads it back. Each
 * test builds its own components. Apart from the temporary folder, which JUnit gives each test
 * afresh, no state passes between tests.
 */
package it.jrc.lt.core.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.jrc.lt.core.component.gazetteer.AbstractDisjunctionOfGazetteerItems;
import it.jrc.lt.core.component.gazetteer.AbstractGazetteer;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceItem;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceSplitter;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules, settings and error paths the component jobs rest on.
 */
public class ComponentRulesTest {

	/**
	 * Within one test, repeated gazetteer calls reuse the names g.txt, g.attr and g.gaz.
	 * Files.write truncates an existing file, so each call starts from its own entries.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads keyValues as alternating key and value, so an odd count throws
	 * ArrayIndexOutOfBoundsException at the last key. A repeated key keeps the later value,
	 * because setProperty replaces it.
	 */
	private static Configuration config(String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return Configuration.initializeFrom(p);
	}

	/**
	 * Files.write with an Iterable writes each line followed by the platform line separator. The
	 * path string is returned because Configuration values are strings.
	 */
	private String file(String name, String... lines) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return f.getPath();
	}

	/**
	 * The type file declares TYPE and *NOTE. Entries use '|' between fields and ':' between
	 * attribute and value, as in 'Rome | TYPE:city'. downcase is passed verbatim as
	 * DownCaseEntries. A failed compile yields null before any read; after a successful compile a
	 * failed read-back fails the test.
	 */
	private AbstractGazetteer gazetteer(String downcase, String... entries) throws Exception {
		String out = new File(tmp.getRoot(), "g.gaz").getPath();
		Component g = Component.createInstance("basicGazetteer");
		boolean ok = g.compile(config("Name", "g", "EntryFile", file("g.txt", entries), "TypeFile", file("g.attr", "TYPE", "*NOTE"),
				"InputSeparator", "|", "AttributeValueSeparator", ":", "DownCaseEntries", downcase), out);
		if (!ok)
			return null;
		AbstractGazetteer read = AbstractGazetteer.createInstance("basicGazetteer");
		assertTrue(read.readFromFile(out));
		return read;
	}

	/**
	 * Joins the token texts with single spaces and writes '_' for each whitespace token. For
	 * example, tokens 'Siemens', '-', 'Sun', ',', a whitespace token and 'x' give 'Siemens - Sun ,
	 * _ x'. trim only drops the trailing space.
	 */
	private static String texts(String text, ArrayList<AbstractTokenItem> tokens) {
		StringBuilder b = new StringBuilder();
		for (AbstractTokenItem t : tokens)
			b.append(t.isWhiteSpace() ? "_" : t.getText(text)).append(' ');
		return b.toString().trim();
	}

	@Test
	public void configurationFillsDefaultsAndCompileChecksMandatoryFeatures() throws Exception {
		Configuration c = config("Name", "x");
		// Name is set and CharacterSet has a default, so only the mandatory EntryFile is reported.
		// The default UTF-8 is afterwards readable from c itself.
		ArrayList<String> errors = c.checkConfiguration(Arrays.asList(ConfigurationFeature.createFeature("Name", true, ""),
				ConfigurationFeature.createFeature("EntryFile", true, ""), ConfigurationFeature.createFeature("CharacterSet", false, "UTF-8")));
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).contains("EntryFile"));
		assertEquals("UTF-8", c.getFeature("CharacterSet"));

		File out = new File(tmp.getRoot(), "none.ssb");
		// Compile fails both with no AbbreviationFile and with a path that does not exist, and in
		// neither case is an output file left behind. Reading that absent file also fails, and an
		// unknown component name gives null rather than an exception.
		assertFalse(Component.createInstance("sentenceSplitter").compile(config("Name", "s"), out.getPath()));
		assertFalse(Component.createInstance("sentenceSplitter").compile(
				config("Name", "s", "AbbreviationFile", "no/such/file.txt"), out.getPath()));
		assertFalse(out.exists());
		assertFalse(Component.createInstance("basicScanner").readFromFile(out.getPath()));
		assertNull(Component.createInstance("noSuchComponent"));
	}

	@Test
	public void gazetteerRejectsMalformedEntries() throws Exception {
		// Each list is rejected as a whole, even the first, whose first line is well formed. The
		// four cases are: a line with no '|', an attribute missing from the type file, TYPE given
		// twice, and an attribute with no ':' value.
		assertNull(gazetteer("false", "Rome | TYPE:city", "Paris TYPE:city"));
		assertNull(gazetteer("false", "Rome | COLOUR:red"));
		assertNull(gazetteer("false", "Rome | TYPE:city | TYPE:town"));
		assertNull(gazetteer("false", "Rome | TYPE"));
	}

	@Test
	public void gazetteerSettingsChangeCaseStrategyAndPositions() throws Exception {
		// Entries are downcased at compile time. Under the default case handling neither 'NEW
		// YORK' nor the final 'York' matches anything.
		AbstractGazetteer g = gazetteer("true", "New York | TYPE:city | NOTE:big apple", "New | TYPE:word", "York | TYPE:city");
		String text = "NEW YORK and York";
		ArrayList<AbstractTokenItem> tokens = AbstractTokenizer.createInstance("basicTokenizer").tokenize(text);
		assertTrue(g.findMatch(tokens, text).isEmpty());

		// With CaseSensitive false, the default strategy gives two results: 'NEW YORK', where the
		// two-token entry is preferred over 'New', and the final 'York'. The NOTE value sits at
		// index 1, after TYPE.
		assertTrue(g.applySettings(config("CaseSensitive", "false")));
		ArrayList<AbstractDisjunctionOfGazetteerItems> found = g.findMatch(tokens, text);
		assertEquals(2, found.size());
		assertEquals("NEW YORK", found.get(0).getItem(0).getText(text));
		assertEquals("big apple", found.get(0).getItem(0).getValue(1));

		// The earlier CaseSensitive false still holds, as the upper-case matches show. The tokens
		// are NEW(0), YORK(1), and(2) and York(3). all-matches gives three disjunctions: 'NEW' and
		// 'NEW YORK' together, then 'YORK', then 'York' at token 3. With token positions both ends
		// are inclusive, so 'NEW' is 0-0 and 'NEW YORK' ends at 1.
		assertTrue(g.applySettings(config("SearchStrategy", "all-matches", "OutputTokenPositions", "true")));
		found = g.findMatch(tokens, text);
		assertEquals(3, found.size());
		assertEquals(2, found.get(0).getNumberOfItems());
		assertEquals(0, found.get(0).getItem(0).getStart());
		assertEquals(0, found.get(0).getItem(0).getEnd());
		assertEquals(1, found.get(0).getItem(1).getEnd());
		assertEquals(3, found.get(2).getItem(0).getStart());
	}

	@Test
	public void classifyingTokenizerTrimsOrDecomposesUnknownSpans() throws Exception {
		AbstractTokenizer t = AbstractTokenizer.createInstance("classifyingTokenizer");
		// The shipped compiled English tokenizer is loaded, so the token types expected below come
		// from that data file.
		assertTrue(t.readFromFile("data/tokenizer/EN/ClassifyingTokenizer_EN.tok"));
		String text = "Siemens-Sun, x";
		// By default the hyphenated word stays one token and the comma splits off. With trimming
		// off and whitespace tokens on, the word breaks into Siemens, '-' and Sun, and the space
		// shows as '_'.
		assertEquals("Siemens-Sun , x", texts(text, t.tokenize(text)));
		assertEquals("word_with_hyphen_first_capital", t.tokenize(text).get(0).getTypeAsString());
		assertTrue(t.applySettings(config("UseBorderSeparatorTrimming", "false", "WhitespaceTokens", "true")));
		assertEquals("Siemens - Sun , _ x", texts(text, t.tokenize(text)));
		assertEquals("other", t.tokenize("Größe").get(0).getTypeAsString());

		Component bad = Component.createInstance("classifyingTokenizer");
		// This automaton source makes compile return false. Only the boolean result is checked.
		assertFalse(bad.compile(config("Name", "t", "AutomatonFile", file("a.txt", "2", "0 0", "1 1", "0 1"),
				"TokenNames", "data/tokenizer/EN/ClassifyingTokenizer_EN.names"), new File(tmp.getRoot(), "t.tok").getPath()));
	}

	@Test
	public void sentenceSplitterEndsOnlyAtRealSentenceEnds() throws Exception {
		AbstractSentenceSplitter s = AbstractSentenceSplitter.createInstance("sentenceSplitter");
		assertTrue(s.readFromFile("data/sentencesplitter/EN/SentenceSplitter_EN.ssb"));
		// With token positions off, each sentence span is in characters, which is what getText
		// needs to cut the text.
		assertTrue(s.applySettings(config("OutputTokenPositions", "false")));
		AbstractTokenizer t = AbstractTokenizer.createInstance("basicTokenizer");
		// The token list handed to segment includes whitespace tokens.
		t.produceWhitespaceTokens();
		// The text mixes dots that end no sentence (a web address, 'p.m.', 'Inc.', 'U.S.') with
		// real ends after '.', '!', an ellipsis and a closing bracket. In the expected list each
		// sentence ends at its last punctuation mark, including ')' before '!'.
		String text = "See www.who.int at 5 p.m. today. Acme Inc.)! The U.S. team won... Then (rain).";
		ArrayList<AbstractSentenceItem> sentences = s.segment(text, t.tokenize(text));
		String[] expected = { "See www.who.int at 5 p.m. today.", "Acme Inc.)!", "The U.S. team won...", "Then (rain)." };
		assertEquals(expected.length, sentences.size());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], sentences.get(i).getText(text));
		// Empty text with no tokens gives an empty list, not null or an exception.
		assertTrue(s.segment("", new ArrayList<AbstractTokenItem>()).isEmpty());
	}
}
