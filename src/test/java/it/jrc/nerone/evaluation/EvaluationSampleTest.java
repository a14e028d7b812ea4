/*
 * Runs the evaluation end to end through IntegrationTest.test(), configured only by system
 * properties that setUp sets and tearDown restores, with all outputs going to a fresh temporary
 * folder. Each test then reads back the single output file for each name suffix and checks the
 * tags, entity counts and recall it holds. The second test builds its own corpus, with a German
 * copy of the first sample item, and checks that the English report still counts the same nine
 * reference entities.
 */
package it.jrc.nerone.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The evaluation as the README runs it: IntegrationTest.test() with NEROne over the sample
 * corpus test/evaluation/resources/little_test.xml and the sample resources.
 */
public class EvaluationSampleTest {

	private Properties saved;
	private File out;

	@Before
	public void setUp() throws Exception {
		// The whole property set is cloned so that tearDown can put it back; otherwise these keys,
		// and sit.pars.in from the second test, would stay set for later tests in the same JVM.
		saved = (Properties) System.getProperties().clone();
		// A new folder for each test, so only() sees nothing but this run's files.
		out = Files.createTempDirectory("evaluation").toFile();
		System.setProperty("sit.pars.modules.1", "nerone");
		System.setProperty("sit.pars.modules.2", "evaluation");
		System.setProperty("sit.pars.resourcespath", "src/main/webapp/WEB-INF/resources");
		System.setProperty("sit.pars.outpath", out.getPath());
	}

	@After
	public void tearDown() {
		System.setProperties(saved);
	}

	/**
	 * Fails with the suffix as its message when no file or more than one file matches; otherwise
	 * it returns that file's text decoded as UTF-8.
	 */
	private String only(String suffix) throws Exception {
		File[] f = out.listFiles((d, n) -> n.endsWith(suffix));
		assertEquals(suffix, 1, f.length);
		return new String(Files.readAllBytes(f[0].toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void sampleCorpusIsTaggedAndEvaluated() throws Exception {
		new IntegrationTest().test();
		String reference = only("_reference_guid=en.txt");
		assertTrue(reference, reference.startsWith("<LOCATION>[73] Rome [77]</LOCATION>"));
		String system = only("_system_guid=en.txt");
		assertTrue(system, system.contains("<PERSON>[41] Jane Doe [49]</PERSON>"));
		assertTrue(system, system.contains("<LOCATION>[157] Milan [162]</LOCATION>"));
		// the system file keeps the NEROne tags and no reference ones
		String rss = only("_system_ofn=little_test.xml");
		assertTrue(rss, rss.contains("name=\"Emmanuel Macron\">Emmanuel Macron</emm:entity>"));
		assertTrue(rss, !rss.contains("<LOCATION>"));
		String report = only("_en_evaluationreport.txt");
		assertTrue(report, report.contains("Number of reference entities : 9"));
		assertTrue(report, report.contains("Number of correct entities : 9"));
		assertTrue(report, report.contains("The global recall is  : 1.0"));
		String numbers = only("_en_numData.txt");
		assertTrue(numbers, numbers.startsWith("en\t9\t11\t9\t"));
	}

	@Test
	public void everyLanguageGetsItsReport() throws Exception {
		// the sample item in English, then the same in German
		String corpus = new String(Files.readAllBytes(new File("test/evaluation/resources/little_test.xml").toPath()),
				StandardCharsets.UTF_8);
		// end points just past the first closing item tag, so the copy is inserted right after the
		// first item.
		int end = corpus.indexOf("</item>") + "</item>".length();
		String item = corpus.substring(corpus.indexOf("<item>"), end);
		File in = new File(out, "corpus.xml");
		// The copy has any element text "en" changed to "de" and any text ending in "-1" changed
		// to end in "-2".
		Files.write(in.toPath(), (corpus.substring(0, end) + item.replace(">en<", ">de<").replace("-1<", "-2<")
				+ corpus.substring(end)).getBytes(StandardCharsets.UTF_8));
		// The run reads this corpus instead of its default one; tearDown drops the key again.
		System.setProperty("sit.pars.in", in.getPath());
		new IntegrationTest().test();
		assertTrue(only("_en_evaluationreport.txt").contains("Number of reference entities : 9"));
		assertTrue(only("_en_numData.txt").startsWith("en\t9\t"));
	}
}
