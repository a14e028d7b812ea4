package it.jrc.lt.core.stopwords;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopWordsTest {

	private final BasicStopWordProcessor sw = BasicStopWordProcessor.getInstance();

	@Test
	public void allListsLoadUnderTheirLanguageCodes() {
		String[] codes = {"bg", "ca", "hr", "cs", "da", "nl", "en", "et", "fi", "fr", "de", "el", "hu",
				"is", "ga", "it", "lv", "lt", "no", "nn", "pl", "pt", "ro", "ru", "sk", "sl", "es", "sv"};
		for (String c : codes)
			assertTrue(c, sw.supportsLanguage(c));
		// Only the two-letter codes are accepted. A language name or null gives false rather than
		// throwing.
		assertFalse(sw.supportsLanguage("ENGLISH"));
		assertFalse(sw.supportsLanguage(null));
	}

	@Test
	public void lookUpIsByLanguageAndExactForm() {
		assertTrue(sw.isStopword("the", "en"));
		assertTrue(sw.isStopword("der", "de"));
		assertFalse(sw.isStopword("river", "en"));
		// the lists are lower case and not trimmed: other forms are not stop words
		assertFalse(sw.isStopword("The", "en"));
		assertFalse(sw.isStopword("the ", "en"));
		// a word is a stop word only in the languages that list it
		assertFalse(sw.isStopword("der", "en"));
		assertFalse(sw.isStopword("the", "xx"));
	}
}
