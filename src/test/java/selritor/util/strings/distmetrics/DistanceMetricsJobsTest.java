/*
 * Tests the command-line jobs of the distance-metric package and the AbstractDistanceMetric
 * factory. config() writes two name lists and a properties file that selects JaroWinkler with its
 * options, the inputs, the encoding, an output file named by the argument and MINVAL 0.2.
 * ApplyDistanceMetrics and FindBestMatch each run on it. The remaining tests capture what
 * StringDistanceTest prints, run Filter on a small list, and load every named metric. They check
 * that identical strings measure exactly 0, that a near name measures less than an unrelated
 * string, and that every distance stays at most 1.
 */
package selritor.util.strings.distmetrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DistanceMetricsJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private File config(String out) throws Exception {
		File in1 = write("names1.txt", "Marek Nowacki\nJan Kowalski\nAnna Nowak\n");
		File in2 = write("names2.txt", "Marek Owacki\nJana Kowalskiego\nPiotr Zielinski\nAnna Nowak\n");
		// METRICCONF holds KEY:VALUE pairs separated by "|".
		return write(out + ".properties", "METRIC=JaroWinkler\nMETRICCONF=BOOSTTHRESHOLD:0.3|MAXPREFIXLEN:4\n"
				+ "INPUTFILE1=" + in1.getPath() + "\nINPUTFILE2=" + in2.getPath() + "\nENCODING=UTF-8\n"
				+ "OUTPUTFILE=" + new File(tmp.getRoot(), out).getPath() + "\nMINVAL=0.2\n");
	}

	private List<String> lines(String name) throws Exception {
		return Files.readAllLines(new File(tmp.getRoot(), name).toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void applyDistanceMetricsJob() throws Exception {
		ApplyDistanceMetrics.main(new String[] {config("apply.txt").getPath()});
		List<String> out = lines("apply.txt");
		// Three of the twelve name pairs are written, each as first name, tab, second name, tab,
		// distance.
		assertEquals(3, out.size());
		assertTrue(out.get(0).startsWith("Marek Nowacki\tMarek Owacki\t0.04"));
		assertEquals("Anna Nowak\tAnna Nowak\t0.0", out.get(2));
	}

	@Test
	public void findBestMatchJob() throws Exception {
		FindBestMatch.main(new String[] {config("best.txt").getPath()});
		// equal strings are skipped, the longer string of a pair comes first
		assertEquals(Arrays.asList("Marek Nowacki\tMarek Owacki", "Jana Kowalskiego\tJan Kowalski"), lines("best.txt"));
	}

	@Test
	public void stringDistanceTestJob() throws Exception {
		// System.out is swapped for a UTF-8 buffer and restored in finally, even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			StringDistanceTest.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = buf.toString("UTF-8");
		// The printout holds the metric's configuration and lines of the form "name = score".
		assertTrue(out.contains("WeightedLongestCommonSubstrings: MINLEN:3"));
		assertTrue(out.contains("Marek Owacki = 0.45"));
		assertTrue(out.contains("Markiem Nowackim = 0.375"));
	}

	@Test
	public void filterJob() throws Exception {
		File in = write("filter.txt", "Marek Nowacki\nKowalski Jan\nNATO summit\nzielinski piotr\n");
		File out = new File(tmp.getRoot(), "filtered.txt");
		Filter.main(new String[] {in.getPath(), out.getPath()});
		// listed first names are dropped, upper-case second letters go to the console
		assertEquals(Arrays.asList("Kowalski Jan", "zielinski piotr"), Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));
	}

	@Test
	public void everyMetricLoadsByNameAndMeasures() {
		String[] names = {"BagDistance", "CommonPrefixSq", "CommonPrefixSq2", "CommonZones", "Jaro", "JaroWinkler",
				"JaroWinkler2", "LongestCommonSubstrings", "MongeElkan", "NeedlemanWunsch", "PermutedTokensDistance",
				"PositionalQgrams", "Qgrams", "SkipGrams", "SmithWaterman", "SortedTokensDistance"};
		for (String name : names) {
			AbstractDistanceMetric m = AbstractDistanceMetric.getInstance(name);
			assertNotNull(name, m);
			// Identical strings must measure 0, within 1e-6.
			assertEquals(name, 0f, m.getDistance("Marek Nowacki", "Marek Nowacki"), 1e-6);
			float near = m.getDistance("Marek Nowacki", "Marek Owacki");
			float far = m.getDistance("Marek Nowacki", "xyz");
			// One dropped letter must measure above 0 but below an unrelated string, and no
			// distance may exceed 1.
			assertTrue(name + " " + near + " " + far, near > 0 && near < far && far <= 1);
		}
		// An unknown name yields null rather than an exception.
		assertNull(AbstractDistanceMetric.getInstance("NoSuchMetric"));
	}

	@Test
	public void configurationRulesAndTokenOrder() {
		// The second argument is the configuration string, which getConfiguration() returns at its
		// end.
		AbstractDistanceMetric m = AbstractDistanceMetric.getInstance("CommonZones", "MINLEN:3");
		assertTrue(m.getConfiguration().endsWith("MINLEN:3"));
		// a key without value is refused
		assertNull(AbstractDistanceMetric.getInstance("CommonZones", "MINLEN"));
		// all token orders are tried, so swapped names are equal
		AbstractDistanceMetric p = AbstractDistanceMetric.getInstance("PermutedTokensDistance");
		assertEquals(0f, p.getDistance("Nowacki Marek Jan", "Jan Marek Nowacki"), 1e-6);
		// An empty string measured against a non-empty one gives the maximum of 1.
		assertEquals(1f, p.getDistance("", "Marek"), 1e-6);
		// each gap costs GAPCOST (2 by default)
		assertEquals(0.25f, AbstractDistanceMetric.getInstance("NeedlemanWunsch").getDistance("abc", "xabc"), 1e-6);
		// Jaro does not reorder tokens, so the same swapped names that PermutedTokensDistance
		// measures as 0 stay above 0.3 here.
		assertTrue(AbstractDistanceMetric.getInstance("Jaro").getDistance("Nowacki Marek", "Marek Nowacki") > 0.3);
	}
}
