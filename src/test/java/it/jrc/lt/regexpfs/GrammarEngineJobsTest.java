/*
 * Exercises the grammar engine's jobs on the sample cascade under SAMPLE: compiling the cascade,
 * interpreting an input folder into per-file result files, counting matches per type, printing
 * grammar information, and applying a launched interpreter to a string. setUp writes two short
 * input texts and a run.properties naming the compiled grammar, module directory, input and output
 * folders and character set, which the main-based tests share. stdout temporarily swaps System.out
 * so the printing jobs can be checked.
 */
package it.jrc.lt.regexpfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.lt.regexpfs.application.ComputeMatchesAndStatistics;
import it.jrc.lt.regexpfs.application.GrammarInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The grammar engine's jobs, run on the sample cascade and its module in data/grammar/sample. */
public class GrammarEngineJobsTest
{
	/**
	 * File names are appended directly, so the trailing slash is required.
	 */
	static final String SAMPLE = "data/grammar/sample/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reset by setUp before every test; JUnit makes a new instance per test, so nothing carries
	 * over.
	 */
	File in, out, properties;

	@Before
	public void setUp() throws IOException
	{
		in = tmp.newFolder("in");
		out = tmp.newFolder("out");
		write(new File(in, "a.txt"), "Yesterday Dr. John Smith met Mrs Mary Ann Jones in London.");
		write(new File(in, "b.txt"), "Mr Brown and Anna Lee Clark came, then Anna Lee Clark left.");
		properties = new File(tmp.getRoot(), "run.properties");
		write(properties, "CascadedGrammarFile=" + SAMPLE + "sample.grm\nModuleConfigDirectory=" + SAMPLE + "modules"
			+ "\nInputFileDirectory=" + in.getPath() + "\nOutputFileDirectory=" + out.getPath()
			+ "\nCharacterSet=UTF-8\n");
	}

	static void write(File f, String s) throws IOException
	{
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	static List<String> lines(File f) throws IOException
	{
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	static String stdout(Runnable r)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush on, so everything printed is in the buffer when run returns.
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			// Restored in finally so a throwing job cannot leave System.out redirected for later
			// tests.
			System.setOut(old);
		}
		// Decodes with the platform default charset, the same one the PrintStream used to encode.
		return b.toString();
	}

	@Test
	public void compilerMakesTheSampleCascadeAndRefusesAFaultyOne() throws IOException
	{
		File grm = new File(tmp.getRoot(), "sample.grm");
		ArrayList<String> grammars = new ArrayList<String>(Arrays.asList(SAMPLE + "phase1.txt", SAMPLE + "phase2.txt"));
		// Priorities run parallel to grammars; null means the phase has no priority file, as for
		// phase 2 here.
		ArrayList<String> priorities = new ArrayList<String>(Arrays.asList(SAMPLE + "phase1.prio", null));
		ReefsGrammarCompilationStatus status = ReefsCascadeCompiler.compile(SAMPLE + "types.txt", grammars, priorities,
			grm.getPath());
		assertTrue(status.getErrors().toString(), status.noErrorsPresent());
		// the shipped compiled cascade is what the compiler makes from the shipped sources
		assertTrue(Arrays.equals(Files.readAllBytes(new File(SAMPLE + "sample.grm").toPath()),
			Files.readAllBytes(grm.toPath())));

		File bad = new File(tmp.getRoot(), "bad.txt");
		// A one-rule grammar whose pattern uses the type place, which the types file does not
		// declare.
		write(bad, "SETTINGS: SEARCH_MODE: longest_match OUTPUT: grammar\nPATTERNS:\n"
			+ "r :> ( place & [NAME: #n] ) : x -> x: person & [NAME: #n] .\nEND_PATTERNS:\n");
		File badGrm = new File(tmp.getRoot(), "bad.grm");
		status = ReefsCascadeCompiler.compile(SAMPLE + "types.txt", new ArrayList<String>(Arrays.asList(bad.getPath())),
			new ArrayList<String>(Arrays.asList((String) null)), badGrm.getPath());
		// The faulty grammar must give exactly one error and leave no compiled file behind.
		assertEquals(1, status.getNumberOfErrors());
		assertTrue(status.getErrors().get(0), status.getErrors().get(0).contains("Non-declared type \"place\""));
		assertTrue(!badGrm.exists());
	}

	@Test
	public void interpreterMainWritesOneResultFilePerInput() throws IOException
	{
		GrammarInterpreter.main(new String[] { properties.getPath() });
		// Line format: quoted match, start offset, inclusive end offset, type, then attribute
		// name/value pairs; "Dr. John Smith" starts after "Yesterday " at 10 and its 14 characters
		// end at 23. Result files are named after the input plus "-result.txt".
		assertEquals(Arrays.asList("\"Dr. John Smith\"\t10\t23\tperson\tTITLE\tDr\tNAME\tJohn Smith",
			"\"Mrs Mary Ann Jones\"\t29\t46\tperson\tTITLE\tMrs\tNAME\tMary Ann Jones"),
			lines(new File(out, "a.txt-result.txt")));
		assertEquals(Arrays.asList("\"Mr Brown\"\t0\t7\tperson\tTITLE\tMr\tNAME\tBrown",
			"\"Anna Lee Clark\"\t13\t26\tperson\tNAME\tAnna Lee Clark",
			"\"Anna Lee Clark\"\t39\t52\tperson\tNAME\tAnna Lee Clark"), lines(new File(out, "b.txt-result.txt")));
	}

	@Test
	public void computeMatchesAndStatisticsCountsMatchesPerType() throws IOException
	{
		String prefix = new File(tmp.getRoot(), "stats").getPath();
		// The second argument is a file prefix; each type gets prefix_type.txt.
		ComputeMatchesAndStatistics.main(new String[] { properties.getPath(), prefix });
		List<String> stats = lines(new File(prefix + "_person.txt"));
		// the most frequent first
		assertEquals(4, stats.size());
		// Sorted by descending count: the name matched twice in b.txt is first, a name matched
		// once is last.
		assertTrue(stats.get(0), stats.get(0).matches("Anna Lee Clark\\s+2"));
		assertTrue(stats.get(3), stats.get(3).matches("Mrs Mary Ann Jones\\s+1"));
	}

	@Test
	public void grammarInfoAndTestGrammarPrintTheCascade()
	{
		// The lambda adapts the static main to Runnable.
		String info = stdout(() -> GrammarInfo.main(new String[] { SAMPLE + "sample.grm" }));
		assertTrue(info, info.contains("Number of levels: 2"));
		assertTrue(info, info.contains("Processing components: tokenizer"));
		assertTrue(info, info.contains("person: TITLE NAME"));
		String print = stdout(() -> TestGrammar.main(new String[] { SAMPLE + "sample.grm" }));
		assertTrue(print, print.contains("Rule: 1 : full_name"));
		assertTrue(print, print.contains("#1=ToLowerCase(#0) | IsCapitalized(#0)"));
	}

	@Test
	public void launchThenApplyOnText() throws IOException
	{
		GrammarInterpreter gi = new GrammarInterpreter();
		// launch reports failure by returning false, so its result must be asserted.
		assertTrue(gi.launch(gi.readProperties(properties.getPath())));
		String text = "Dr John Smith and Mary Jones";
		// One disjunction per match; getFeatureStructure(0) takes its first alternative.
		InputFSDArrayList result = gi.applyOnText(text.toCharArray());
		assertEquals(2, result.size());
		InputFeatureStructure fs = result.get(1).getFeatureStructure(0);
		// getEnd is inclusive, hence the +1.
		assertEquals("Mary Jones", text.substring(fs.getStart(), fs.getEnd() + 1));
		assertEquals("person", gi.getTypeName(fs.getType()));
		assertEquals(gi.getTypeID("person"), fs.getType());
		int name = gi.getAttributesForType(fs.getType()).get("NAME");
		assertEquals("NAME", gi.getAttributeName(fs.getType(), name));
		assertEquals("Mary Jones", fs.getValue(name));
		// An attribute the rule did not set reads as null.
		assertEquals(null, fs.getValue(gi.getAttributesForType(fs.getType()).get("TITLE")));
		// Value index 0 is TITLE, the first attribute of person as GrammarInfo prints it.
		assertEquals("Dr", result.get(0).getFeatureStructure(0).getValue(0));
	}

	@Test
	public void launchFailsOnAMissingModuleConfiguration() throws IOException
	{
		Properties p = new Properties();
		p.setProperty("CascadedGrammarFile", SAMPLE + "sample.grm");
		// An empty folder, so no module configuration can be found.
		p.setProperty("ModuleConfigDirectory", tmp.newFolder("nomodules").getPath());
		// the grammar's phase 1 names the module "tokenizer", which is not configured
		assertTrue(!new GrammarInterpreter().launch(p));
		// Without CascadedGrammarFile launch must also return false.
		p.remove("CascadedGrammarFile");
		assertTrue(!new GrammarInterpreter().launch(p));
	}
}
