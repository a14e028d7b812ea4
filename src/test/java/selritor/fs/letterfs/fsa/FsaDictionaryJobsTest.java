/*
 * Tests the letter automata. It builds a gazetteer automaton through FiniteStateAlgorithms.main,
 * then builds minimal deterministic automata from word lists and checks that each of the four
 * DictionaryLetterFSA layouts, chosen by string key, keeps its words and lookups. stored lists
 * every path label from the initial state and sorts them, so comparisons do not depend on
 * traversal order. Further tests cover insertion order on the dynamic builder and LetterDynamicFSA
 * with and without path compression.
 */
package selritor.fs.letterfs.fsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FsaDictionaryJobsTest {

	/**
	 * The prefix chains Bern/Bernard/Bernardo, Rom/Roma, ab/abc and Paris/Parisa put accepted
	 * words partway along longer paths, and two entries hold non-ASCII letters.
	 */
	private static final String[] WORDS = {"Paris", "Parisa", "Berlin", "Bern", "Bernard", "Bernardo", "Roma", "Rom",
			"ab", "abc", "\u0141\u00f3d\u017a", "Z\u00fcrich"};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static List<String> stored(DictionaryLetterFSA a) {
		List<String> l = new ArrayList<String>(Arrays.asList(DictionaryLetterFSATraversing.getPathLabels(a.getInitialState()).toArray()));
		Collections.sort(l);
		return l;
	}

	@Test
	public void finiteStateAlgorithmsMainJob() throws Exception {
		File attrs = tmp.newFile("attrs.txt");
		// Only LEMMA carries the "$" mark, and the expected label count below treats it as the
		// single string attribute.
		Files.write(attrs.toPath(), "TYPE\nGENDER\n$LEMMA\n".getBytes(StandardCharsets.UTF_8));
		File entries = tmp.newFile("entries.txt");
		Files.write(entries.toPath(), ("# gazetteer\nParis | TYPE:city | LEMMA:Paris\n"
				+ "Bernard | TYPE:person | GENDER:male | LEMMA:Bernard\nBern | TYPE:city\n").getBytes(StandardCharsets.UTF_8));
		// main saves its automaton as "Automacik" in the working directory and reads it back
		File saved = new File("Automacik");
		// Remembered so the finally block deletes the file only if this test created it.
		boolean existed = saved.exists();
		try {
			FiniteStateAlgorithms.main(new String[] {attrs.getPath(), entries.getPath(), "UTF-8"});
			assertTrue(saved.length() > 0);
			DictionaryLetterFSAImpl_1 c = new DictionaryLetterFSAImpl_1();
			assertTrue(c.readFromFile(saved.getPath()));
			// one line per entry occurrence ("name:index" plus codes), one more per string attribute
			List<String> words = stored(c);
			// Three entries plus two LEMMA values give 3 + 2 = 5 labels, so the "#" line is not
			// read as an entry.
			assertEquals(5, words.size());
			assertTrue(words.get(0).startsWith("Bern:0"));
		} finally {
			if (!existed) saved.delete();
		}
	}

	@Test
	public void fourDictionaryKindsSurviveSaveAndRead() throws Exception {
		List<String> expected = new ArrayList<String>(Arrays.asList(WORDS));
		Collections.sort(expected);
		for (String kind : new String[] {"BASIC", "BASIC_RA", "TRANS_MATRIX", "TRANS_MATRIX_COMPRESSED"}) {
			// Each layout gets a freshly built automaton, and the clone leaves WORDS unchanged
			// whatever the builder does with its array.
			DynamicLetterMarkedTravFSAInterface dyn = FiniteStateAlgorithms.MinDetAutomatonFromListOfWordsX(WORDS.clone(), false, 10, 3, false);
			DictionaryLetterFSA d = DictionaryLetterFSA.getInstance(kind);
			d.initializeFrom(dyn);
			File f = new File(tmp.getRoot(), kind);
			assertTrue(kind, d.saveToFile(f.getPath()));
			DictionaryLetterFSA r = DictionaryLetterFSA.getInstance(kind);
			assertTrue(kind, r.readFromFile(f.getPath()));
			assertEquals(kind, d.getNumberOfStates(), r.getNumberOfStates());
			assertEquals(kind, expected, stored(r));
			// "Bern" is the longest stored word that starts "Bernie", so the result is 4.
			assertEquals(kind, 4, DictionaryLetterFSATraversing.longestPrefixAccepted(r, "Bernie".toCharArray()));
			// No stored word has "x" after "B", so delta yields null.
			assertNull(kind, DictionaryLetterFSATraversing.delta(r, "Bx".toCharArray()));
		}
		// Kind names are matched case-sensitively: lowercase "basic" yields null.
		assertNull(DictionaryLetterFSA.getInstance("basic"));
	}

	@Test
	public void aWordAddedAfterALongerOneIsAccepted() {
		DynamicLetterMarkedTravFSA_Impl a = new DynamicLetterMarkedTravFSA_Impl();
		a.addState();
		// Adding the shorter "Bern" after "Bernard" must mark a state already on the longer path
		// as final.
		a.addWordToFSA("Bernard");
		a.addWordToFSA("Bern");
		assertTrue(a.acccepts("Bern"));
		assertTrue(a.acccepts("Bernard"));
		assertFalse(a.acccepts("Ber"));
	}

	@Test
	public void lookUpsStopAtTheEndOfAStoredWordInEveryLayout() {
		for (String kind : new String[] {"BASIC", "BASIC_RA", "TRANS_MATRIX", "TRANS_MATRIX_COMPRESSED"}) {
			DictionaryLetterFSA r = DictionaryLetterFSA.getInstance(kind);
			r.initializeFrom(FiniteStateAlgorithms.MinDetAutomatonFromListOfWordsX(new String[] {"Bern", "Bernard", "Paris"}, false, 10, 3, false));
			// "Paris" is stored and no word continues with "i", so both the accepted prefix and
			// the plain prefix stop at 5.
			assertEquals(kind, 5, DictionaryLetterFSATraversing.longestPrefixAccepted(r, "Parisian".toCharArray()));
			assertEquals(kind, 5, DictionaryLetterFSATraversing.longestPrefix(r, "Parisian".toCharArray()));
			// "Bernardo" is not in this smaller list, and no transition follows "Bernard".
			assertNull(kind, DictionaryLetterFSATraversing.delta(r, "Bernardo".toCharArray()));
		}
	}

	@Test
	public void letterDynamicBuilderKeepsTheWordsWithAndWithoutPathCompression() {
		for (boolean compress : new boolean[] {false, true}) {
			LetterDynamicFSA a = FiniteStateAlgorithms.MinDetAutomatonFromListOfWords(WORDS.clone(), compress, 3, 1, false);
			for (String w : WORDS) {
				int s = a.delta(w, w.length());
				assertTrue(w, s != -1 && a.isFinalState(s));
			}
			assertEquals(-1, a.delta("Bx", 2));
			// "Ber" is not a word, yet three characters are read before "x" fails, so
			// longestPrefix counts path length rather than acceptance.
			assertEquals(3, a.longestPrefix("Berx"));
		}
	}
}
