/*
 * Checks every boolean predicate and functional operator by running one compiled cascade over an
 * input file whose lines name an operator and its arguments. applyTheCascadeToTheSampleInput runs
 * once before the tests and fills the shared static results map; holds and fails look lines up
 * there, while the other tests read values directly. A further test rebuilds the compiled file and
 * runs the command-line job, and another compiles a grammar naming the abstract operator classes
 * to check that unknown operators are logged and skipped.
 */
package it.jrc.lt.regexpfs.funop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.ReefsCascadeCompiler;
import it.jrc.lt.regexpfs.ReefsGrammarCompilationStatus;
import it.jrc.lt.regexpfs.booleanOperator.BooleanOperatorCall;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every boolean predicate and functional operator, called from the rules of the cascade in
 * data/grammar/operators on its input lines "Name arguments .".
 */
public class OperatorsCascadeTest
{
	static final String DIR = "data/grammar/operators/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** matched line -> "holds" for a predicate that holds, else the operator's result */
	static Map<String, String> results = new HashMap<String, String>();

	/**
	 * Uses the module configurations under DIR, and asserts that launch succeeded because launch
	 * reports failure only through its return value.
	 */
	static InputFSDArrayList apply(String grm, String text)
	{
		Properties p = new Properties();
		p.setProperty("CascadedGrammarFile", grm);
		p.setProperty("ModuleConfigDirectory", DIR + "modules");
		GrammarInterpreter gi = new GrammarInterpreter();
		assertTrue(gi.launch(p));
		return gi.applyOnText(text.toCharArray());
	}

	@BeforeClass
	public static void applyTheCascadeToTheSampleInput() throws IOException
	{
		// The whole file is read as one String so the match offsets index it directly.
		String text = new String(Files.readAllBytes(new File(DIR + "input/checks.txt").toPath()), StandardCharsets.UTF_8);
		InputFSDArrayList out = apply(DIR + "operators.grm", text);
		for (int i = 0; i < out.size(); i++) {
			InputFeatureStructure fs = out.get(i).getFeatureStructure(0);
			// getEnd is inclusive, so end - 1 drops the closing " .": "DoesNotContain abc xz ."
			// spans 0 to 22 and the key is its first 21 characters. A match with one value (OP
			// only) is a predicate that held; otherwise value 1 is RESULT, and a later line with
			// the same text overwrites an earlier one.
			results.put(text.substring(fs.getStart(), fs.getEnd() - 1), fs.getLen() == 1 ? "holds" : fs.getValue(1));
		}
	}

	static void holds(String... lines)
	{
		for (String l : lines)
			assertEquals(l, "holds", results.get(l));
	}

	static void fails(String... lines)
	{
		for (String l : lines)
			assertNull(l, results.get(l));
	}

	@Test
	public void theJobWritesALinePerHoldingPredicateAndPerValue() throws IOException
	{
		File grm = tmp.newFile("operators.grm");
		ReefsGrammarCompilationStatus status = ReefsCascadeCompiler.compile(DIR + "types.txt",
			new ArrayList<String>(Arrays.asList(DIR + "operators.txt")), new ArrayList<String>(Arrays.asList((String) null)),
			grm.getPath());
		assertTrue(status.getErrors().toString(), status.noErrorsPresent());
		// Byte-for-byte equality ties the shipped operators.grm to its sources.
		assertTrue(Arrays.equals(Files.readAllBytes(new File(DIR + "operators.grm").toPath()),
			Files.readAllBytes(grm.toPath())));

		File out = tmp.newFolder("out");
		File props = tmp.newFile("run.properties");
		// No CharacterSet is given here, unlike the engine's sample run.
		Files.write(props.toPath(), ("CascadedGrammarFile=" + DIR + "operators.grm\nModuleConfigDirectory=" + DIR
			+ "modules\nInputFileDirectory=" + DIR + "input\nOutputFileDirectory=" + out.getPath() + "\n")
			.getBytes(StandardCharsets.UTF_8));
		GrammarInterpreter.main(new String[] { props.getPath() });
		List<String> lines = Files.readAllLines(new File(out, "checks.txt-result.txt").toPath(), StandardCharsets.UTF_8);
		// The first input line is a predicate that holds: its type is holds and its only attribute
		// OP.
		assertEquals("\"DoesNotContain abc xz .\"\t0\t22\tholds\tOP\tDoesNotContain", lines.get(0));
		// Operator lines use the type value and add RESULT after OP.
		assertTrue(lines.contains("\"IsReliablePersonName Green Apple .\"\t2624\t2657\tvalue\tOP\tIsReliablePersonName\tRESULT\tno"));
		// 36 predicate lines that hold, 33 operator lines
		assertEquals(69, lines.size());
	}

	@Test
	public void codesAndCheckDigits()
	{
		// Check-digit cases: each failing variant changes one digit or drops one, which breaks the
		// checksum or the expected length.
		holds("ValidIBAN DE 89 370400440532013000", "ValidVAT DE 123456789", "LuhnTest 4539 1488 0343 6467",
			"AdminContains 5 65541");
		fails("ValidIBAN DE 88 370400440532013000", "ValidVAT DE 12345678", "LuhnTest 4539 1488 0343 6468",
			"AdminContains 5 65542");
	}

	@Test
	public void datesAndTimes()
	{
		// 29 February only in a leap year
		holds("ValidDate 29 2 2008", "VerifyDate 2008 2 29", "IsYearNumber 2008", "IsMonthDay 31", "IsHourNumber 23",
			"IsHexagesimalNumber 59", "Precedes year month");
		fails("ValidDate 29 2 2007", "VerifyDate 2007 2 29", "IsYearNumber 1850", "IsMonthDay 32", "IsHourNumber 25",
			"IsHexagesimalNumber 61", "Precedes year day");
		// The fn: lines give the functional VerifyDate's result: year-first and day-first input
		// yield the same normalised form, and non-numeric parts yield the empty string.
		assertEquals("2008-02-29", results.get("fn:VerifyDate 2008 02 29"));
		assertEquals("2008-02-29", results.get("fn:VerifyDate 29 02 2008"));
		assertEquals("", results.get("fn:VerifyDate a b c"));
		// the day-first reading is strict: month first when it is no date, and one-digit parts
		VerifyDate verify = new VerifyDate();
		// Second part 25 cannot be a month, so the first part is read as the month.
		assertEquals("2008-12-25", verify.computeValue(new String[] {"12", "25", "2008"}));
		// One-digit parts are copied as given, without zero padding.
		assertEquals("2008-2-29", verify.computeValue(new String[] {"29", "2", "2008"}));
		// A two-digit leading number is read as the year and expanded to four digits.
		assertEquals("1999-12-25", verify.computeValue(new String[] {"99", "12", "25"}));
		// VerifyFormat names the order it reads; when both leading parts could be a month it
		// answers unknown_yearlast.
		assertEquals("MMddyyyy", results.get("VerifyFormat 12 31 2008"));
		assertEquals("ddMMyyyy", results.get("VerifyFormat 31 12 2008"));
		assertEquals("unknown_yearlast", results.get("VerifyFormat 5 6 2008"));
		// ConcDate joins date and time with T and colons and appends the zone only when one is
		// given.
		assertEquals("2008-02-29T10:30:00Z", results.get("ConcDate 2008 02 29 10 30 00 Z"));
		assertEquals("2008-02-29T10:30:00", results.get("ConcDate 2008 02 29 10 30 00"));
		// TimeGranularity names the finest part that is not "-".
		assertEquals("month", results.get("TimeGranularity 2010 12 - - - -"));
		assertEquals("year", results.get("TimeGranularity 2010 - - - - -"));
	}

	@Test
	public void stringAndNumberPredicates()
	{
		holds("DoesNotContain abc xz", "DoesNotContainCapitalLetters abc", "DoesNotContainSuffix walking ed",
			"DoesNotEndWith abc xy", "DoesNotStartWith abc xy", "HasArabicStart al-Rashid", "IsCapitalized Rome",
			"IsCurrencyAmount €100", "IsDiff Rome Paris", "IsDiffCaseSensitive Rome ROME", "IsNotUnspecified x",
			"IsRelationPhrasePL brat", "StartsWithLowercase rome", "StringLengthGreater abcd 3",
			"StringLengthSmaller ab 3", "UnifiesWith a a", "UnifiesWith a -", "ValidEmail john.smith example.com",
			"MemberOf b a b c", "NotMemberOf d a b c", "IsGreater 5 3", "IsLessThan 2.5 3",
			"ValidGeoCoordinate LT 45 30 15.5");
		fails("DoesNotContain abc cx", "DoesNotContainCapitalLetters aBc", "DoesNotContainSuffix walked ed",
			"DoesNotEndWith abc cz", "DoesNotStartWith abc ax", "HasArabicStart Rashid", "IsCapitalized rome",
			"IsCurrencyAmount E100", "IsDiff Rome ROME", "IsDiffCaseSensitive Rome Rome", "IsNotUnspecified",
			"IsRelationPhrasePL jego", "StartsWithLowercase Rome", "StringLengthGreater abc 3",
			"StringLengthSmaller abc 3", "UnifiesWith a b", "ValidEmail john..smith example.com", "MemberOf d a b c",
			"NotMemberOf b a b c", "IsGreater 3 5", "IsLessThan 3 2.5", "ValidGeoCoordinate LT 95");
		// loaded anew on each call (its getName differs from its class name), with the right result
		holds("IntegerEqualOrLessThan 3 5", "IntegerEqualOrLessThan 5 5");
		fails("IntegerEqualOrLessThan 7 5");
	}

	@Test
	public void nameOperators()
	{
		assertEquals("Anna Kowalska", results.get("PersonBaseName Anna Kowalska"));
		assertEquals("Kowalska", results.get("PersonBaseName Kowalska"));
		// Several first names are joined with a hyphen.
		assertEquals("Anna-Maria", results.get("PersonFirstName Anna Maria"));
		assertEquals("Anna", results.get("PersonFirstName Anna"));
		// Each letter becomes an initial with a period, separated by spaces.
		assertEquals("J. K.", results.get("PersonNameInitial J K"));
		assertEquals("J. R. R.", results.get("PersonNameInitial J R R"));
		// suffix rules of resources/PL_surnames_suffixes, unless a base form is given
		assertEquals("Kowalski", results.get("PLSurnameLemmatize Kowalskiego"));
		assertEquals("Nowak", results.get("PLSurnameLemmatize Nowak"));
		// A second argument is returned in place of the suffix rule's result.
		assertEquals("Kowalscy", results.get("PLSurnameLemmatize Kowalskiego Kowalscy"));
		// A "-" between two adjective groups gives a hyphenated compound; with nothing after the
		// dash only the second word is returned.
		assertEquals("polsko-niemiecki", results.get("PL_Lemmatize_AdjPair polsko polski - niemiecki"));
		assertEquals("polski", results.get("PL_Lemmatize_AdjPair polskie polski -"));
		// "A-N" is a listed pattern (resources/EN.mor, EN.patterns); "Will Smith" is in EN_FULL_NAMES.gz
		assertEquals("no", results.get("IsReliablePersonName Green Apple"));
		assertEquals("yes", results.get("IsReliablePersonName Will Smith"));
		assertEquals("yes", results.get("IsReliablePersonName John Smith"));
	}

	@Test
	public void stringAndNumberOperators()
	{
		// Trim removes the inner space as well, so "3 500" becomes "3500".
		assertEquals("3500", results.get("Trim 3 500"));
		assertEquals("rome", results.get("ToLowerCase ROME"));
		// Reinsert joins the words with hyphens.
		assertEquals("New-York-City", results.get("Reinsert New York City"));
		assertEquals("ab", results.get("SubstringToCharAndTrim ab;cd"));
		// Without a semicolon the whole string is returned.
		assertEquals("abcd", results.get("SubstringToCharAndTrim abcd"));
		// Results are printed as Java doubles, hence the trailing ".0".
		assertEquals("2503000.0", results.get("CalculateComplexNumberPL 2 5 1000000 3 0 1000"));
		assertEquals("7.0", results.get("CalculateComplexNumberPL 7 0 1"));
		assertEquals("0.75", results.get("DiscountRelevance 4 0.2 1"));
		assertEquals("0.2", results.get("DiscountRelevance 1 0.2 1"));
	}

	@Test
	public void aNameThatIsNoOperatorIsLoggedAndTheRuleGoesOn() throws Exception
	{
		// the abstract classes pass the compiler's class check but make no operator
		File g = tmp.newFile("g.txt");
		// Rule f calls FunctionalOperator and rule b calls BooleanOperator, both named after the
		// abstract classes.
		Files.write(g.toPath(), ("SETTINGS:\nMODULES: words\nSEARCH_MODE: longest_match\nOUTPUT: grammar\nPATTERNS:\n"
			+ "f :> ( basic-token & [SURFACE: \"f\"] basic-token & [SURFACE: #a] ) : x\n"
			+ "  -> x: value & [OP: \"f\", RESULT: #r] { #r := FunctionalOperator(#a) } .\n"
			+ "b :> ( basic-token & [SURFACE: \"b\"] basic-token & [SURFACE: #a] ) : x\n"
			+ "  -> x: holds & [OP: \"b\"] { BooleanOperator(#a) } .\nEND_PATTERNS:\n").getBytes(StandardCharsets.UTF_8));
		File grm = new File(tmp.getRoot(), "g.grm");
		// The compiler accepts these names, so the failure only appears when the rules run.
		assertTrue(ReefsCascadeCompiler.compile(DIR + "types.txt", new ArrayList<String>(Arrays.asList(g.getPath())),
			new ArrayList<String>(Arrays.asList((String) null)), grm.getPath()).noErrorsPresent());
		InputFSDArrayList out = apply(grm.getPath(), "f x b y");
		// Both rules still produce their structure.
		assertEquals(2, out.size());
		// no result for the operator; the predicate counts as true
		assertEquals("f", out.get(0).getFeatureStructure(0).getValue(0));
		// Value 0 is OP, value 1 is RESULT, left null because no operator ran.
		assertNull(out.get(0).getFeatureStructure(0).getValue(1));
		assertEquals("b", out.get(1).getFeatureStructure(0).getValue(0));
		try {
			// Calling an unknown name directly throws NoSuchOperatorException with this message.
			FunctionalOperatorCall.getInstance().callOperator("NoSuchOperator", new String[] { "x" });
			fail();
		} catch (NoSuchOperatorException e) {
			assertEquals("Operator NoSuchOperator not available", e.getMessage());
		}
		try {
			// The boolean call class throws the same exception type, with "Boolean" in the
			// message.
			BooleanOperatorCall.getInstance().callOperator("NoSuchOperator", new String[] { "x" });
			fail();
		} catch (NoSuchOperatorException e) {
			assertEquals("Boolean operator NoSuchOperator not available", e.getMessage());
		}
	}
}
