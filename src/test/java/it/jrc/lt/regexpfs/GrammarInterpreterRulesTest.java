/*
 * Checks how the interpreter chooses among overlapping matches by compiling small grammars written
 * on the fly and applying them to short texts. apply writes each phase and its optional priority
 * file to the temporary folder, compiles them with the shared TYPES, creates a basic tokenizer
 * module the first time in a test, launches the interpreter and renders the result one disjunction
 * per line. grammar wraps rules in the SETTINGS header with the search mode and output type under
 * test.
 */
package it.jrc.lt.regexpfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.lt.core.component.Configuration;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How the interpreter chooses among matches: search modes, priorities, the empty type, output types. */
public class GrammarInterpreterRulesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared declarations: basic-token carries the tokenizer's SURFACE, pair has two attributes,
	 * and empty has none.
	 */
	static final String TYPES = "TYPES:\nbasic-token := [SURFACE]\ncap := [FORM]\npair := [A, B]\nempty := []\n";
	/**
	 * Turns one token whose surface is capitalised into a cap holding that surface.
	 */
	static final String CAP = "one :> ( basic-token & [SURFACE: #a] ) : x -> x: cap & [FORM: #a] { IsCapitalized(#a) } .\n";
	/**
	 * Turns any two consecutive tokens into a pair of their surfaces.
	 */
	static final String PAIR = "two :> ( basic-token & [SURFACE: #a] basic-token & [SURFACE: #b] ) : x "
		+ "-> x: pair & [A: #a, B: #b] .\n";

	File write(String name, String s) throws IOException
	{
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** compiles the phases (grammar text, priorities text or null, ...) and applies them to the text */
	String apply(String text, String... phases) throws IOException
	{
		ArrayList<String> grammars = new ArrayList<String>();
		ArrayList<String> priorities = new ArrayList<String>();
		// Arguments alternate grammar text and priority text or null, so an odd count indexes past
		// the end.
		for (int i = 0; i < phases.length; i += 2) {
			grammars.add(write("g" + i + ".txt", phases[i]).getPath());
			priorities.add(phases[i + 1] != null ? write("g" + i + ".prio", phases[i + 1]).getPath() : null);
		}
		File grm = new File(tmp.getRoot(), "test.grm");
		ReefsGrammarCompilationStatus status = ReefsCascadeCompiler.compile(write("types.txt", TYPES).getPath(),
			grammars, priorities, grm.getPath());
		assertTrue(status.getErrors().toString(), status.noErrorsPresent());

		File modules = new File(tmp.getRoot(), "modules");
		// mkdir returns false once the folder exists, so the tokenizer is compiled only on the
		// first apply call of a test.
		if (modules.mkdir()) {
			Properties p = new Properties();
			p.setProperty("Name", "t");
			assertTrue(AbstractTokenizer.createInstance("basicTokenizer").compile(Configuration.initializeFrom(p),
				new File(modules, "t.tkb").getPath()));
			// The module name tok is what grammar lists under MODULES.
			write("modules/t.cfg", "MODULE.NAME=tok\nMODULE.TYPE=CorleoneBasicTokenizer\nResourceFile=$ROOT$/t.tkb\n");
		}
		Properties conf = new Properties();
		conf.setProperty("CascadedGrammarFile", grm.getPath());
		conf.setProperty("ModuleConfigDirectory", modules.getPath());
		GrammarInterpreter gi = new GrammarInterpreter();
		assertTrue(gi.launch(conf));
		InputFSDArrayList result = gi.applyOnText(text.toCharArray());
		// one disjunction per line: its alternatives as type(text)[values]
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < result.size(); i++) {
			InputFeatureStructureDisjunction d = result.get(i);
			for (int j = 0; j < d.getLen(); j++) {
				InputFeatureStructure fs = d.getFeatureStructure(j);
				// Alternatives of one disjunction are space-separated; getEnd is inclusive, hence
				// the +1.
				sb.append(j > 0 ? " " : "").append(gi.getTypeName(fs.getType())).append('(')
					.append(text.substring(fs.getStart(), fs.getEnd() + 1)).append(')');
				for (int k = 0; k < fs.getLen(); k++)
					sb.append(k == 0 ? "[" : ",").append(fs.getValue(k)).append(k == fs.getLen() - 1 ? "]" : "");
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	static String grammar(String mode, String output, String rules)
	{
		return "SETTINGS:\nMODULES: tok\nSEARCH_MODE: " + mode + "\nOUTPUT: " + output + "\nPATTERNS:\n" + rules
			+ "END_PATTERNS:\n";
	}

	@Test
	public void searchModes() throws IOException
	{
		assertEquals("pair(A b)[A,b]\ncap(C)[C]\n",
			apply("A b C", grammar("longest_match", "grammar", CAP + PAIR), null));
		assertEquals("pair(A b)[A,b]\npair(b C)[b,C]\ncap(C)[C]\n",
			apply("A b C", grammar("all_longest_matches", "grammar", CAP + PAIR), null));
		assertEquals("cap(A)[A] pair(A b)[A,b]\npair(b C)[b,C]\ncap(C)[C]\n",
			apply("A b C", grammar("all_match", "grammar", CAP + PAIR), null));
	}

	@Test
	public void thePriorityChoosesAmongMatchesOfOneLength() throws IOException
	{
		String rules = CAP + "other :> ( basic-token & [SURFACE: #a] ) : x -> x: pair & [A: #a] .\n";
		// Without priorities cap and other tie at A and both are kept; b is not capitalised, so
		// only other matches there.
		assertEquals("cap(A)[A] pair(A)[A,null]\npair(b)[b,null]\n",
			apply("A b", grammar("longest_match", "grammar", rules), null));
		assertEquals("cap(A)[A]\npair(b)[b,null]\n",
			apply("A b", grammar("longest_match", "grammar", rules), "one : 2\nother : 1\n"));
		// a winning rule of the type "empty" gives no output there
		String none = rules + "skip :> ( basic-token & [SURFACE: \"A\"] ) : x -> x: empty .\n";
		assertEquals("pair(b)[b,null]\n",
			apply("A b", grammar("longest_match", "grammar", none), "one : 2\nother : 1\nskip : 3\n"));
	}

	@Test
	public void theOutputTypeDecidesWhatTheNextPhaseSees() throws IOException
	{
		// phase 2 pairs two capitalised words; tokens left over by phase 1 stand between them
		String phase2 = "SETTINGS:\nSEARCH_MODE: longest_match\nOUTPUT: grammar\nPATTERNS:\n"
			+ "two :> ( cap & [FORM: #a] cap & [FORM: #b] ) : x -> x: pair & [A: #a, B: #b] .\nEND_PATTERNS:\n";
		assertEquals("pair(A b C)[A,C]\n",
			apply("A b C", grammar("longest_match", "grammar", CAP), null, phase2, null));
		assertEquals("",
			apply("A b C", grammar("longest_match", "grammar_and_unconsumed", CAP), null, phase2, null));
		assertEquals("pair(B C)[B,C]\n",
			apply("A b B C", grammar("longest_match", "all", CAP), null, phase2, null));
	}
}
