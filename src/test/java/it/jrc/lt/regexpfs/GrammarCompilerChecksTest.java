package it.jrc.lt.regexpfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The compiler's checks: each faulty source is refused with its message, and no cascade is written. */
public class GrammarCompilerChecksTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String TYPES = "TYPES:\ntok := [S]\nname := [N, L]\n";
	static final String SETTINGS = "SETTINGS: SEARCH_MODE: longest_match OUTPUT: grammar\nPATTERNS:\n";

	/** compiles one phase; returns all errors, checking that a cascade is written only when there are none */
	ArrayList<String> errors(String types, String grammar, String priorities) throws IOException
	{
		File t = write("types.txt", types);
		File g = write("g.txt", grammar);
		// With no priorities the list still holds one element, a null.
		String p = priorities != null ? write("g.prio", priorities).getPath() : null;
		File grm = new File(tmp.getRoot(), "out.grm");
		// Without this, output left by an earlier call in the same test would make exists() true
		// after a failed compile.
		grm.delete();
		ReefsGrammarCompilationStatus status = ReefsCascadeCompiler.compile(t.getPath(),
			new ArrayList<String>(Arrays.asList(g.getPath())), new ArrayList<String>(Arrays.asList(p)), grm.getPath());
		assertEquals(status.noErrorsPresent(), grm.exists());
		return status.getErrors();
	}

	File write(String name, String s) throws IOException
	{
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static void assertOne(ArrayList<String> errors, String part)
	{
		// The whole list is the failure message, so every error shows up when the count is wrong.
		assertEquals(errors.toString(), 1, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains(part));
	}

	static String rule(String r)
	{
		return SETTINGS + r + "\nEND_PATTERNS:\n";
	}

	@Test
	public void typesAndAttributesMustBeDeclared() throws Exception
	{
		// Column 15 is where X sits: "r :> ( tok & [" takes columns 1 to 14.
		assertOne(errors(TYPES, rule("r :> ( tok & [X: #x] ) : n -> n: name & [N: #x] ."), null),
			"Attribute \"X\" at line: 3 and column: 15 is not appropriate for type \"tok\"");
		assertOne(errors(TYPES, rule("r :> ( tok & [S: #x] ) : n -> n: nam & [N: #x] ."), null),
			"Non-declared type \"nam\"");
		assertOne(errors(TYPES + "tok := [A]\n", rule("r :> tok : n -> n: name ."), null),
			"Multiple declaration of type \"tok\" at line: 4");
		// refused types leave the types already held as they were
		ReefsGrammarTypes types = new ReefsGrammarTypes();
		types.initialize(regexp_parser.fromFile(write("t1.txt", TYPES).getPath(), "UTF-8").TypesFile(), "t1");
		String held = types.toString();
		// The duplicate tok makes this second load fail.
		assertTrue(types.initialize(regexp_parser.fromFile(write("t2.txt", TYPES + "tok := [A]\n").getPath(), "UTF-8")
			.TypesFile(), "t2").errorsPresent());
		// The failed load leaves the held types unchanged.
		assertEquals(held, types.toString());
	}

	@Test
	public void labelsMustMatchAndStayOutOfRepetitions() throws IOException
	{
		// n on the left (column 16) and m on the right (column 21) each lack a partner, giving one
		// error per side.
		ArrayList<String> e = errors(TYPES, rule("r :> ( tok ) : n -> m: name ."), null);
		assertEquals(e.toString(), 2, e.size());
		assertTrue(e.get(0), e.get(0).contains("Label \"n\" in the LHS of the rule at line: 3 and column: 16 "
			+ "does not appear on the RHS"));
		assertTrue(e.get(1), e.get(1).contains("Label \"m\" in the RHS of the rule at line: 3 and column: 21 "
			+ "does not appear on the LHS"));
		// n labels a part inside the "*" repetition.
		assertOne(errors(TYPES, rule("r :> ( ( tok ) : n ) * tok : m -> n: name, m: name ."), null),
			"Illegal construction: Label \"n\" used within a Kleene (or Range) structure");
		// With "?" the labelled part can match nothing.
		assertOne(errors(TYPES, rule("r :> ( tok ? ) : n -> n: name ."), null),
			"Structure labeled with \"n\" accepts empty input");
		// The lower bound 3 is above the upper bound 1.
		assertOne(errors(TYPES, rule("r :> ( tok ) <3,1> : n -> n: name ."), null),
			"Incorrect values: <3,1> used in the range operator");
	}

	@Test
	public void operatorsMustExistAndVariablesBeBound() throws IOException
	{
		assertOne(errors(TYPES, rule("r :> ( tok & [S: #x] ) : n -> n: name & [N: #y] { #y := NoSuchOp(#x) } ."),
			null), "Functional operator \"NoSuchOp\" at line: 3 and column: 57 is not implemented");
		assertOne(errors(TYPES, rule("r :> ( tok & [S: #x] ) : n -> n: name & [N: #x] { NoSuchTest(#x) } ."), null),
			"Boolean operator \"NoSuchTest\"");
		// #z appears only in the test, never in the pattern or the output.
		assertOne(errors(TYPES, rule("r :> ( tok & [S: #x] ) : n -> n: name & [N: #x] { IsCapitalized(#z) } ."),
			null), "Variable \"#z\" at line: 3 and column: 65 does not appear elsewhere in the rule r");
	}

	@Test
	public void settingsRulesAndPrioritiesAreChecked() throws IOException
	{
		// Only the full value such as longest_match is accepted, not "longest".
		assertOne(errors(TYPES, "SETTINGS: SEARCH_MODE: longest OUTPUT: grammar\nPATTERNS:\nEND_PATTERNS:\n", null),
			"The value of the SEARCH MODE parameter: \"longest\"");
		assertOne(errors(TYPES, "SETTINGS: SEARCH_MODE: all_match OUTPUT: everything\nPATTERNS:\nEND_PATTERNS:\n",
			null), "The value of the OUTPUT parameter: \"everything\"");
		// The module name a is listed twice.
		assertOne(errors(TYPES, "SETTINGS: MODULES: a, a SEARCH_MODE: all_match OUTPUT: all\nPATTERNS:\n"
			+ "END_PATTERNS:\n", null), "The component name : \"a\"");
		assertOne(errors(TYPES, rule("r :> tok : n -> n: name .\nr :> tok : n -> n: name ."), null),
			"Multiple definition of rule \"r\" at line: 4 and column: 1");
		assertOne(errors(TYPES, rule("r :> tok : n -> n: name ."), "r : 1\ns : 2\n"),
			"Rule named \"s\" at line: 2 and column: 1 does not exist in the grammar file");
	}

	@Test
	public void syntaxErrorsTellWhereAndWhat() throws IOException
	{
		// The "(" is never closed, so the parser stops at "->" in column 26.
		assertOne(errors(TYPES, rule("r :> ( tok & [S: #x] : n -> n: name ."), null),
			"Encountered \"->\" at line 3, column 26");
		assertOne(errors(TYPES, rule("r :> tok : n -> n: name"), null),
			"Encountered \"END_PATTERNS:\" at line 4, column 1. Was expecting one of:");
		assertOne(errors("TYPES:\ntok := [S\n", rule("r :> tok ."), null), "Encountered \"<EOF>\" at line 3");
		// A quoted value opened and never closed is reported on its line.
		assertOne(errors(TYPES, rule("r :> tok & [S: \"open ] : n -> n: name ."), null), "Unterminated value at line 3");
	}
}
