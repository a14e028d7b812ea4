package it.jrc.optima.lang;

import static org.junit.Assert.assertEquals;

import it.jrc.emmtools.LanguageMatch;
import it.jrc.emmtools.LanguageScore;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.RSSItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LanguageDetector on the shipped word lists, and the rules of its language choice. */
public class LanguageDetectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The title is joined to the text with no separator, so the titles here end with a stop. */
	static RSSItem item(String title, String text, String language) {
		RSSItem item = new RSSItem();
		item.setTitle(title);
		item.setText(text);
		item.setLanguage(language);
		return item;
	}

	@Test
	public void processSetsLanguage() throws Exception {
		// The shipped word lists are read from data/languages, relative to the working directory.
		LanguageDetector d = new LanguageDetector("data/languages");
		assertEquals("it", d.process(item("Il governo.", "ha detto che la legge non è per tutti", null)).getLanguage());
		assertEquals("en", d.process(item("The minister.", "said that the law is for all", null)).getLanguage());
		// no known word: the declared language stays
		assertEquals("de", d.process(item("Xyz.", "qwerty", "de")).getLanguage());
	}

	@Test
	public void declaredLanguageRules() throws Exception {
		File dir = tmp.getRoot();
		// The file names give the language codes hr, sr and en. The words of sr.def are a subset
		// of hr.def, so text in sr always scores at least as well for hr.
		Files.write(new File(dir, "hr.def").toPath(), "i\nje\nu\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "sr.def").toPath(), "u\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "en.def").toPath(), "the\nand\n".getBytes(StandardCharsets.UTF_8));
		LanguageDetector d = new LanguageDetector(dir.getPath());
		// another language scoring above 90 replaces the declared one
		assertEquals("en", d.process(item("Report.", "the and", "hr")).getLanguage());
		// but not within a group of close languages: hr scores best here, a declared sr stays
		assertEquals("sr", d.process(item("Vijesti.", "i je u", "sr")).getLanguage());
	}

	@Test
	public void languageMatchSumsWeightsBestFirst() {
		// each word: a count, then (language index, weight) pairs
		Hashtable<String, StringBuilder> words = new Hashtable<String, StringBuilder>();
		// Characters are used as small integers. "la" has 2 pairs, (0, 5) and (1, 7); "der" has 1
		// pair, (2, 9).
		words.put("la", new StringBuilder().append((char) 2).append((char) 0).append((char) 5).append((char) 1).append((char) 7));
		words.put("der", new StringBuilder().append((char) 1).append((char) 2).append((char) 9));
		MatchWords m = MatchWords.getInstance("h11LanguageMatchTest");
		m.init(words);
		LanguageMatch result = new LanguageMatch(new ArrayList<String>(Arrays.asList("it", "fr", "de")));
		result.init();
		// "la" twice gives it 2*5 = 10 and fr 2*7 = 14, and "der" gives de 9. Best first, that is
		// fr 14, it 10, de 9.
		m.match("la la der", result);
		LanguageScore[] scores = result.getScores();
		assertEquals("fr", scores[0].language);
		assertEquals(14, scores[0].score);
		assertEquals("it", scores[1].language);
		assertEquals(10, scores[1].score);
		assertEquals(9, scores[2].score);
		// init() starts the scores again, so the second match is not added to the totals of the
		// first.
		result.init();
		m.match("nothing", result);
		assertEquals(0, result.getScores()[0].score);
	}
}
