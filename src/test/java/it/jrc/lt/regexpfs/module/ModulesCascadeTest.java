/*
 * Runs the cascade under DIR, and the components cascade, through a launched interpreter and
 * checks what each kind of module contributes to the final structures; it also checks module
 * registration in the pool. run loads a properties file, launches the interpreter, applies it to
 * the text and renders each alternative as type(text)[values]. The matcher, external, reproducer
 * and dropper modules keep configuration or injected data in static fields, so
 * forgetSharedConfigurations clears them before and after every test; otherwise a test that loads
 * the shared matcher or injects elements would change the results of later ones.
 */
package it.jrc.lt.regexpfs.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureDisjunction;
import it.jrc.lt.regexpfs.ReefsCascadeCompiler;
import it.jrc.lt.regexpfs.ReefsGrammarCompilationStatus;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each module inside the cascade of data/grammar/modules (see its phase1.txt and phase2.txt). */
public class ModulesCascadeTest
{
	static final String DIR = "data/grammar/modules/";
	static final String COMPONENTS = "data/grammar/components/components.properties";
	/**
	 * Shared input; the element offsets in the external test refer to this string.
	 */
	static final String TEXT = "Anna Lee flew from London to New York in 2024, then to Ispra in Italy.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the modules that keep their configuration in static fields read it anew */
	@Before
	@After
	public void forgetSharedConfigurations()
	{
		CorleoneMatcher.term();
		CorleoneExternal.term();
		CorleoneReproducer.term();
		CorleoneDropper.term();
		// Also drops any elements injected by a test.
		CorleoneExternal.setData(null);
	}

	static List<String> run(String text) throws IOException
	{
		return run(DIR + "modules.properties", text);
	}

	/** the last phase's structures as "type(text)[values]", one a line */
	static List<String> run(String properties, String text) throws IOException
	{
		Properties p = new Properties();
		// try-with-resources closes the stream even when load throws.
		try (java.io.FileInputStream in = new java.io.FileInputStream(properties)) {
			p.load(in);
		}
		GrammarInterpreter gi = new GrammarInterpreter();
		// launch reports failure by returning false, so it must be asserted.
		assertTrue(gi.launch(p));
		InputFSDArrayList result = gi.applyOnText(text.toCharArray());
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < result.size(); i++) {
			InputFeatureStructureDisjunction d = result.get(i);
			for (int j = 0; j < d.getLen(); j++) {
				InputFeatureStructure fs = d.getFeatureStructure(j);
				StringBuilder sb = new StringBuilder(gi.getTypeName(fs.getType())).append('(')
					.append(text.substring(fs.getStart(), fs.getEnd() + 1)).append(")[");
				for (int k = 0; k < fs.getLen(); k++)
					sb.append(k > 0 ? "," : "").append(fs.getValue(k));
				lines.add(sb.append(']').toString());
			}
		}
		return lines;
	}

	@Test
	public void theShippedCascadeIsMadeFromItsSources() throws IOException
	{
		File grm = tmp.newFile("modules.grm");
		ReefsGrammarCompilationStatus status = ReefsCascadeCompiler.compile(DIR + "types.txt",
			new ArrayList<String>(Arrays.asList(DIR + "phase1.txt", DIR + "phase2.txt")),
			new ArrayList<String>(Arrays.asList((String) null, null)), grm.getPath());
		assertTrue(status.getErrors().toString(), status.noErrorsPresent());
		// Byte-for-byte equality ties the shipped modules.grm to its two phase sources.
		assertTrue(Arrays.equals(Files.readAllBytes(new File(DIR + "modules.grm").toPath()),
			Files.readAllBytes(grm.toPath())));
	}

	@Test
	public void basicTokenizer() throws IOException
	{
		List<String> out = run(TEXT);
		// The pair rule combines two tokens from the tokenizer into one structure.
		assertTrue(out.toString(), out.contains("pair(Anna Lee)[Anna,Lee]"));
		assertTrue(out.toString(), out.contains("pair(New York)[New,York]"));
	}

	@Test
	public void dropperEmptiesTheTokensInsideAPair() throws IOException
	{
		List<String> out = run(TEXT);
		// A single word outside any pair keeps its word structure.
		assertTrue(out.toString(), out.contains("word(London)[London]"));
		// Words inside a pair must no longer appear as words.
		assertFalse(out.toString(), out.contains("word(Lee)[Lee]"));
		assertFalse(out.toString(), out.contains("word(York)[York]"));
	}

	@Test
	public void basicScanner() throws IOException
	{
		assertTrue(run(TEXT).contains("number(2024)[2024]"));
		// The three-digit 202 must not be recognised as a number.
		assertFalse(run("in 202, then").toString().contains("number"));
	}

	@Test
	public void gazetteerOnTheTokensOfPhaseOne() throws IOException
	{
		List<String> out = run(TEXT);
		// Gazetteer values are class and country; a two-word entry matches across two tokens.
		assertTrue(out.toString(), out.contains("gaz(London)[city,UK]"));
		assertTrue(out.toString(), out.contains("gaz(New York)[city,USA]"));
		assertTrue(out.toString(), out.contains("gaz(Italy)[country,Italy]"));
	}

	@Test
	public void extendedGazetteerTypesByGTYPEOnTheClassifyingTokenizersTokens() throws IOException
	{
		List<String> out = run(TEXT);
		// town is produced only for entries the extended gazetteer selects by GTYPE: both cities,
		// but not the country or the village.
		assertTrue(out.toString(), out.contains("town(London)[UK]"));
		assertTrue(out.toString(), out.contains("town(New York)[USA]"));
		assertFalse(out.toString(), out.toString().contains("town(Italy)"));
		assertFalse(out.toString(), out.toString().contains("town(Ispra)"));
	}

	@Test
	public void reproducerCreatesSetsInheritsAndDrops() throws IOException
	{
		List<String> out = run(TEXT);
		// KIND inherited from the classifying tokenizer's one token, else set
		assertTrue(out.toString(), out.contains("place(London)[city,UK,first_capital_word]"));
		assertTrue(out.toString(), out.contains("place(New York)[city,USA,multiword]"));
		assertTrue(out.toString(), out.contains("place(Ispra)[village,unknown,first_capital_word]"));
		// the gazetteer entry that the extended gazetteer left out is dropped
		assertFalse(out.toString(), out.toString().contains("gaz(Ispra)"));
	}

	@Test
	public void matcherAndTheSharedMatcher() throws Exception
	{
		List<String> out = run(TEXT);
		assertTrue(out.toString(), out.contains("match(New York)[New York,location,1]"));
		assertTrue(out.toString(), out.contains("match(Ispra)[Ispra,site,2]"));
		assertFalse(out.toString(), out.toString().contains("match(Italy)"));

		// Loading the shared matcher adds its entries, here one for the country, on top of the
		// module's own; this is static state that forgetSharedConfigurations clears afterwards.
		CorleoneMatcher.getInstance().initialize(DIR + "shared/shared_matcher_configuration.cfg");
		out = run(TEXT);
		assertTrue(out.toString(), out.contains("match(Italy)[Italy,country,3]"));
		assertTrue(out.toString(), out.contains("match(Ispra)[Ispra,site,2]"));
	}

	@Test
	public void externalTurnsGivenElementsIntoStructures() throws IOException
	{
		SimpleElement anna = new SimpleElement("emm:entity");
		anna.addAttribute("pos", "0");
		anna.addAttribute("len", "8");
		anna.addAttribute("id", "42");
		SimpleElement noLength = new SimpleElement("emm:entity");
		noLength.addAttribute("pos", "19");
		SimpleElement other = new SimpleElement("emm:guess");
		other.addAttribute("pos", "55");
		other.addAttribute("len", "5");
		// Injected before run, since the module reads the static data while the interpreter runs.
		CorleoneExternal.setData(new ArrayList<SimpleElement>(Arrays.asList(anna, noLength, other)));
		List<String> out = run(TEXT);
		// pos 0 and len 8 cover characters 0 to 7, the first two words; the values are the text,
		// the id and the element name's prefix.
		assertTrue(out.toString(), out.contains("person(Anna Lee)[Anna Lee,42,emm]"));
		// the element without len is skipped, the emm:guess has no External line
		assertEquals(out.toString(), 1, out.stream().filter(l -> l.startsWith("person(")).count());
	}

	@Test
	public void morphologyInTheComponentsCascade() throws IOException
	{
		// data/grammar/components: past-tense verbs (TENSE "s") with their lemma
		List<String> out = run(COMPONENTS, "He walked home and went to the house.");
		// Past-tense verbs carry their surface and lemma, for irregular forms as well.
		assertTrue(out.toString(), out.contains("past_verb(walked)[walked,walk]"));
		assertTrue(out.toString(), out.contains("past_verb(went)[went,go]"));
		assertFalse(out.toString(), out.toString().contains("past_verb(house)"));
	}

	@Test
	public void flatPatternMatcherInTheComponentsCascade() throws IOException
	{
		List<String> out = run(COMPONENTS, "Mr Smith paid 3 500 euro, not 5 dollars.");
		// Values are the chunk's text, its class and a subtype.
		assertTrue(out.toString(), out.contains("chunk(Mr Smith)[Mr Smith,name,person]"));
		assertTrue(out.toString(), out.contains("chunk(3 500 euro)[3 500 euro,money,EUR]"));
		assertTrue(out.toString(), out.contains("chunk(5 dollars)[5 dollars,money,USD]"));
		// No chunk may start at the verb.
		assertFalse(out.toString(), out.toString().contains("chunk(paid"));
	}

	@Test
	public void modulePoolKeepsOneModuleAName() throws Exception
	{
		ModulePool pool = ModulePool.getInstance();
		String dir = new File(DIR + "modules").getPath();
		// initialize returns the module the first time and null when the name is already in the
		// pool.
		assertNotNull(Module.initialize(dir, dir + "/tokenizer.cfg", pool));
		assertNull(Module.initialize(dir, dir + "/tokenizer.cfg", pool));
		assertEquals("CorleoneBasicTokenizer", pool.getModuleViaName("tokenizer").getComponentType());
		try {
			// An unregistered name throws NoSuchModuleException rather than returning null.
			pool.getModuleViaName("scanner");
			fail();
		} catch (NoSuchModuleException e) {
			// not registered
		}
		// a faulty configuration: the reproducer names a type the type file lacks
		File cfg = tmp.newFile("bad.cfg");
		// The reproducer's target type nowhere is missing from the type file, which makes the
		// configuration invalid.
		Files.write(cfg.toPath(), ("MODULE.NAME=bad\nMODULE.TYPE=CorleoneReproducer\nTypeFile=" + DIR + "types.txt\n"
			+ "Reproduce.0.action=create\nReproduce.0.source=gazetteer gazetteer\nReproduce.0.target=nowhere\n")
			.getBytes(StandardCharsets.UTF_8));
		// A failed initialisation returns null and leaves the name unregistered.
		assertNull(Module.initialize(dir, cfg.getPath(), pool));
		assertFalse(pool.isRegistered("bad"));
	}
}
