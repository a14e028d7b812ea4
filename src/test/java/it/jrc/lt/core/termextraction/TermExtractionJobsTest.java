/*
 * Runs each term-extraction service end to end over the sample documents in DOCS and checks
 * ranking, scoring formulas, token-length and stop-word limits, and the refusal of bad settings.
 * Two routes are used: run drives the command-line main and parses the tab-separated file it
 * writes, while extract and find build a service through the factory and read the scored Term
 * objects directly. Every test gets a fresh TemporaryFolder, so no output file is shared between
 * tests.
 */
package it.jrc.lt.core.termextraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.jrc.lt.core.document.BasicDocumentInterpreter;
import it.jrc.lt.core.document.FileSystemDocumentLoader;
import it.jrc.lt.core.termextraction.test.TestTermExtractionService;
import it.jrc.lt.core.termextraction.test.TestTermExtractionServiceForSingleArticles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selritor.util.strings.distmetrics.AbstractDistanceMetric;

public class TermExtractionJobsTest {

	/**
	 * Both paths are relative, so the tests must run from the project root; CONF is joined with
	 * the service name plus ".properties" to reach each service's settings.
	 */
	private static final String DOCS = "src/test/resources/termextraction/docs";
	private static final String CONF = "001_it/src/main/resources/termextraction/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main over the sample documents; returns the terms in output order. */
	private List<String> run(String service) throws Exception {
		File out = new File(tmp.getRoot(), service + ".txt");
		// Arguments in order: service name, its properties file, input directory, output file.
		TestTermExtractionService.main(new String[] {service, CONF + service + ".properties", DOCS, out.getPath()});
		List<String> terms = new ArrayList<String>();
		for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			// Each line must be exactly term, tab, score; parseDouble below throws on a
			// non-numeric score, which fails the test, and its value is otherwise discarded.
			assertEquals(line, 2, f.length);
			Double.parseDouble(f[1]);
			// Only the term is kept, so callers check ranking through list position.
			terms.add(f[0]);
		}
		return terms;
	}

	@Test
	public void termFrequencyBasedJob() throws Exception {
		List<String> terms = run("TermFrequencyBased");
		assertEquals("river", terms.get(0));
		assertTrue(terms.contains("flood warning"));
		assertFalse(terms.contains("the"));
	}

	@Test
	public void rakeJob() throws Exception {
		List<String> terms = run("Rake");
		assertEquals("interest rates unchanged", terms.get(0));
	}

	@Test
	public void kpMinerJob() throws Exception {
		List<String> terms = run("KPMiner");
		assertEquals("central bank", terms.get(0));
		assertTrue(terms.contains("european commission"));
	}

	@Test
	public void yakeJob() throws Exception {
		List<String> terms = run("Yake");
		// indexOf returns -1 when the term is absent, so the first half also requires presence;
		// together they demand a place among the first five.
		assertTrue(terms.indexOf("flood warning") >= 0 && terms.indexOf("flood warning") < 5);
		assertTrue(terms.contains("european commission"));
		assertFalse(terms.contains("the"));
	}

	@Test
	public void singleArticlesJob() throws Exception {
		File out = new File(tmp.getRoot(), "single.txt");
		TestTermExtractionServiceForSingleArticles.main(new String[] {"KPMiner", CONF + "KPMiner.properties", DOCS, out.getPath()});
		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// The single-article job writes one line per input document, each starting with the
		// document id and a space.
		assertEquals(3, lines.size());
		List<String> ids = new ArrayList<String>();
		for (String l : lines) {
			// substring throws if a line holds no space, which fails the test rather than skipping
			// the line.
			ids.add(l.substring(0, l.indexOf(' ')));
			if (l.startsWith("3 ")) assertTrue(l, l.startsWith("3 central bank\t"));
		}
		// Sorting makes the check independent of the order in which documents are read;
		// List.toString prints "[1, 2, 3]".
		Collections.sort(ids);
		assertEquals("[1, 2, 3]", ids.toString());
	}

	private static List<Term> extract(String service, Properties p) throws Exception {
		// The second, empty Properties is the per-call argument of extractTerms; only the factory
		// receives the settings under test.
		return TermExtractionServiceFactory.getService(service, p).extractTerms(
				new FileSystemDocumentLoader(BasicDocumentInterpreter.getInstance()).getDocumentIterator(DOCS), new Properties());
	}

	private static Term find(List<Term> terms, String s) {
		// Linear search by exact string; null when absent, so a missing term makes the caller's
		// getScore throw.
		for (Term t : terms)
			if (t.getString().equals(s)) return t;
		return null;
	}

	@Test
	public void termFrequencyMetricsAndLimits() throws Exception {
		Properties p = new Properties();
		p.setProperty("METRIC", "TTF-IDF");
		List<Term> terms = extract("TermFrequencyBased", p);
		// "central bank": 4 times, in 1 of the 3 documents read
		assertEquals(4 * Math.log(3.0), find(terms, "central bank").getScore(), 1e-9);
		// "european commission" is in every document: idf 0
		assertEquals(0.0, find(terms, "european commission").getScore(), 1e-9);
		p = new Properties();
		// Setting both bounds to 2 admits only two-token terms, and every returned score must
		// reach the threshold of 3.
		p.setProperty("MIN_NUM_TOKENS", "2");
		p.setProperty("MAX_NUM_TOKENS", "2");
		p.setProperty("FREQUENCY_TRESHOLD", "3");
		for (Term t : extract("TermFrequencyBased", p)) {
			assertEquals(t.getString(), 2, t.getString().split(" ").length);
			assertTrue(t.getScore() >= 3);
		}
		// terms never start or end with a stop word
		for (Term t : extract("TermFrequencyBased", new Properties())) {
			String[] tok = t.getString().split(" ");
			// Only "the" is checked, with tokens split on single spaces.
			assertFalse(t.getString(), tok[0].equals("the") || tok[tok.length - 1].equals("the"));
		}
		// unless switched off
		p = new Properties();
		p.setProperty("LEADING_STOPWORD_REMOVAL", "false");
		boolean leading = false;
		for (Term t : extract("TermFrequencyBased", p))
			leading |= t.getString().startsWith("the ");
		assertTrue(leading);
	}

	@Test
	public void badSettingsAndNamesAreRefused() {
		// Each row is service, key, bad value: unknown metric names, a non-numeric number, and in
		// the last row an unknown service; every row must make getService throw
		// TermExtractionServiceException.
		String[][] bad = {{"TermFrequencyBased", "METRIC", "TFIDF"}, {"Rake", "TOKEN_METRIC", "deg"},
				{"KPMiner", "OMEGA", "x"}, {"Yake", "SIM_TRESHOLD", "x"}, {"Rake", "MAX_NUM_TOKENS", "three"},
				{"NoSuchService", "METRIC", "TTF"}};
		for (String[] b : bad) {
			Properties p = new Properties();
			p.setProperty(b[1], b[2]);
			try {
				TermExtractionServiceFactory.getService(b[0], p);
				// Reached only when construction succeeds; the message names the offending row.
				fail(b[0] + " " + b[1]);
			} catch (TermExtractionServiceException expected) {
			}
		}
	}

	@Test
	public void yakeDefaultsUseLevenshtein() throws Exception {
		AbstractDistanceMetric lev = AbstractDistanceMetric.getInstance("Levenshtein");
		assertNotNull(lev);
		assertEquals(0f, lev.getDistance("river", "river"), 0f);
		// Distances are normalised by the longer length: "kitten" to "sitting" needs 3 edits over
		// 7 characters, so 3/7; empty against "abc" gives 3/3 = 1, and two empty strings give 0.
		assertEquals(3f / 7, lev.getDistance("kitten", "sitting"), 1e-6f);
		assertEquals(1f, lev.getDistance("", "abc"), 0f);
		assertEquals(0f, lev.getDistance("", ""), 0f);
		// no settings at all: the default similarity metric must be found
		List<Term> terms = extract("Yake", new Properties());
		// With no settings at all, Yake must still find its default metric and return more than
		// three terms.
		assertTrue(terms.size() > 3);
		// near-duplicates of a kept term are dropped
		for (int i = 0; i < terms.size(); i++)
			for (int j = 0; j < i; j++)
				assertTrue(lev.getDistance(terms.get(i).getString(), terms.get(j).getString()) >= 0.3f);
	}
}
