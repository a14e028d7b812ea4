/*
 * Compiles sample component data from data/, checks that the compiled bytes equal the shipped file
 * where one exists, then loads the file into a fresh component and applies it to a short text.
 * compile() is the shared step: it reads a sample's properties as UTF-8, builds a Configuration
 * from them and has the component of the given type write its binary to a temporary file. Each
 * test then checks concrete results: gazetteer matches and offsets, token types, sentence bounds,
 * or per-character scanner types.
 */
package it.jrc.lt.core.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.jrc.lt.core.component.gazetteer.AbstractDisjunctionOfGazetteerItems;
import it.jrc.lt.core.component.gazetteer.AbstractGazetteer;
import it.jrc.lt.core.component.scanner.AbstractScanner;
import it.jrc.lt.core.component.scanner.AbstractScannerItem;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceItem;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceSplitter;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The component jobs of the README: each compiles a sample of data/ with the compile path
 * (Component.compile, as the command-line entry does), reads it back and applies it.
 */
public class ComponentJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reading through a UTF-8 reader, rather than the ISO-8859-1 that Properties.load uses for
	 * streams, keeps non-Latin entries intact.
	 */
	private File compile(String type, String properties) throws Exception {
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(properties), "UTF-8")) {
			p.load(r);
		}
		File out = tmp.newFile(type + ".bin");
		// compile returns false on failure, which fails the test right here.
		assertTrue(Component.createInstance(type).compile(Configuration.initializeFrom(p), out.getPath()));
		return out;
	}

	/**
	 * Renders tokens as text/type pairs separated by spaces, such as WHO/all_capital_word. Token
	 * positions index into text, so text must be the string that was tokenized.
	 */
	private static String texts(String text, ArrayList<AbstractTokenItem> tokens) {
		StringBuilder b = new StringBuilder();
		for (AbstractTokenItem t : tokens)
			b.append(t.getText(text)).append('/').append(t.getTypeAsString()).append(' ');
		return b.toString().trim();
	}

	@Test
	public void gazetteerIsCompiledReadBackAndLooksUp() throws Exception {
		File gaz = compile("basicGazetteer", "data/gazetteer/LT-World/lt_world_sample.properties");
		// A byte mismatch means the shipped .gaz no longer equals what its sources compile to.
		assertArrayEquals("shipped .gaz is stale", Files.readAllBytes(new File("data/gazetteer/LT-World/lt_world_sample.gaz").toPath()),
				Files.readAllBytes(gaz.toPath()));
		AbstractGazetteer g = AbstractGazetteer.createInstance("basicGazetteer");
		assertTrue(g.readFromFile(gaz.getPath()));

		AbstractDisjunctionOfGazetteerItems moses = g.lookUp("Moses");
		// Moses has two entries. End 4 is the index of the last character of the five-letter key,
		// so ends are inclusive.
		assertEquals(2, moses.getNumberOfItems());
		assertEquals(4, moses.getItem(0).getEnd());
		AbstractDisjunctionOfGazetteerItems ldc = g.lookUp("Linguistic Data Consortium");
		// Attribute 2 of the first entry pairs the name ACRONYM with the value LDC.
		assertEquals("LDC", ldc.getItem(0).getAVPair(2).getValue());
		assertEquals("ACRONYM", ldc.getItem(0).getAttributeName(2));
		// lookUp needs a whole entry; a mere prefix of one gives null.
		assertNull(g.lookUp("Linguistic Data"));
		// The longest entry at the start of Multext Eastern is Multext East, whose last character
		// is at index 11.
		assertEquals(11, g.lookUpLongestPrefix("Multext Eastern").getItem(0).getEnd());

		String text = "The Linguistic Data Consortium and DFKI use Multext East data.";
		ArrayList<AbstractTokenItem> tokens = AbstractTokenizer.createInstance("basicTokenizer").tokenize(text);
		ArrayList<AbstractDisjunctionOfGazetteerItems> found = g.findMatch(tokens, text);
		// Three matches, in text order.
		assertEquals(3, found.size());
		assertEquals("Linguistic Data Consortium", found.get(0).getItem(0).getText(text));
		assertEquals("DFKI", found.get(1).getItem(0).getText(text));
		assertEquals("Multext East", found.get(2).getItem(0).getText(text));
		// 7 is a token index: The, Linguistic, Data, Consortium, and, DFKI, use, then Multext at
		// 7.
		assertEquals("Multext East", g.findMatchAtGivenPosition(tokens, text, 7, false).getItem(0).getText(text));
		// Token 0, The, begins no entry.
		assertNull(g.findMatchAtGivenPosition(tokens, text, 0, false));
	}

	@Test
	public void tokenizersAreCompiledAndTokenize() throws Exception {
		File tok = compile("classifyingTokenizer", "data/tokenizer/EN/ClassifyingTokenizer_EN.properties");
		assertArrayEquals("shipped .tok is stale", Files.readAllBytes(new File("data/tokenizer/EN/ClassifyingTokenizer_EN.tok").toPath()),
				Files.readAllBytes(tok.toPath()));
		AbstractTokenizer classifying = AbstractTokenizer.createInstance("classifyingTokenizer");
		assertTrue(classifying.readFromFile(tok.getPath()));
		// Brackets, capitals, an abbreviation and a letter-digit word; e.g. is split into e, dot,
		// g, dot.
		String text = "(Geneva) hosts the WHO, e.g. mk2.";
		assertEquals("(/opening_bracket Geneva/first_capital_word )/closing_bracket hosts/lower_case_word "
				+ "the/lower_case_word WHO/all_capital_word ,/comma e/lower_case_word ./dot g/lower_case_word ./dot "
				+ "mk2/word_number_first_lower ./dot", texts(text, classifying.tokenize(text)));

		File basicTok = compile("basicTokenizer", "data/tokenizer/EN/BasicTokenizer_EN.properties");
		assertArrayEquals("shipped .tok is stale", Files.readAllBytes(new File("data/tokenizer/EN/BasicTokenizer_EN.tok").toPath()),
				Files.readAllBytes(basicTok.toPath()));
		AbstractTokenizer basic = AbstractTokenizer.createInstance("basicTokenizer");
		assertTrue(basic.readFromFile(basicTok.getPath()));
		assertEquals("BasicTokenizer_EN", basic.getName());
		// don't becomes three tokens, and the double space yields no token.
		assertEquals("don/non-whitespace '/non-whitespace t/non-whitespace go/non-whitespace !/non-whitespace",
				texts("don't  go!", basic.tokenize("don't  go!")));
	}

	@Test
	public void sentenceSplitterSplitsAtSentenceEnds() throws Exception {
		AbstractSentenceSplitter s = AbstractSentenceSplitter.createInstance("sentenceSplitter");
		assertTrue(s.readFromFile(compile("sentenceSplitter", "data/sentencesplitter/EN/SentenceSplitter_EN.properties").getPath()));
		// Covers an abbreviation, a decimal number, stacked ?!, a sentence end inside quotes and a
		// last sentence without a full stop.
		String text = "Dr. Smith paid 3.5 euro. Really?! \"Yes.\" It rained";
		ArrayList<AbstractTokenItem> tokens = AbstractTokenizer.createInstance("basicTokenizer").tokenize(text);
		ArrayList<AbstractSentenceItem> sentences = s.segment(text, tokens);
		assertEquals(4, sentences.size());
		assertEquals(0, sentences.get(0).getStart());
		// By default start and end are token indices with the end inclusive, so sentence 0 ends on
		// a dot token.
		assertEquals(".", tokens.get(sentences.get(0).getEnd()).getText(text));
		// The unterminated last sentence runs to the last token.
		assertEquals(tokens.size() - 1, sentences.get(3).getEnd());

		// From here on, start and end are character offsets, so getText returns each sentence
		// string.
		s.switchOffReturningTokenPositions();
		sentences = s.segment(text, tokens);
		assertEquals("Dr. Smith paid 3.5 euro.", sentences.get(0).getText(text));
		assertEquals("Really?!", sentences.get(1).getText(text));
		assertEquals("\"Yes.\"", sentences.get(2).getText(text));
		assertEquals("It rained", sentences.get(3).getText(text));
	}

	@Test
	public void scannerTypesEachCharacter() throws Exception {
		AbstractScanner scanner = AbstractScanner.createInstance("basicScanner");
		assertTrue(scanner.readFromFile(compile("basicScanner", "data/scanner/BasicScanner.properties").getPath()));
		// One item per character at offsets 0 to 7: A, b, space, 7, one half, euro sign, hyphen
		// and tab. The half is typed as a number that is not a digit, and the tab as a control
		// character.
		ArrayList<AbstractScannerItem> items = scanner.scan("Ab 7\u00bd\u20ac-\t".toCharArray());
		StringBuilder b = new StringBuilder();
		for (AbstractScannerItem i : items)
			b.append(i.getStart()).append(':').append(i.getTypeAsString()).append('/').append(i.getSubTypeAsString()).append(' ');
		assertEquals("0:uppercase_letter/uppercase_letter 1:lowercase_letter/lowercase_letter 2:space_separator/space_separator "
				+ "3:latin_digit/decimal_digit_number 4:number/other_number 5:currency_symbol/currency_symbol "
				+ "6:dash_punctuation/dash_punctuation 7:other_separator/control", b.toString().trim());
	}
}
