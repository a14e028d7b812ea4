/*
 * Runs AddAttributes and generatePlurals through their main methods, with UTF-8 input, a
 * tab-separated rule table and an output path. The output lines are sorted before they are
 * compared, so their order is not asserted. entry() builds the expected line: the word, the fixed
 * attributes GTYPE:person_position and GNUMBER:pl, and SURFACE repeating the word.
 */
package selritor.util.fileoperations;

import static org.junit.Assert.assertEquals;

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

public class FileOperationsJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static List<String> sortedLines(File f) throws Exception {
		List<String> l = new ArrayList<String>(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
		Collections.sort(l);
		return l;
	}

	private static String entry(String s) {
		return s + " | GTYPE:person_position | GNUMBER:pl | SURFACE:" + s;
	}

	@Test
	public void addAttributesJob() throws Exception {
		// Only the word before " | " or a tab is kept, and the duplicate Schröder gives one entry.
		// For example, ü with table value "ue" turns Müller into Muller, while Bauer has no listed
		// character and appears once.
		File in = write("in.txt", "Schr\u00f6der | GTYPE:x\nM\u00fcller\tfoo\nBauer\nSchr\u00f6der\n");
		File table = write("table.txt", "\u00f6\toe\n\u00fc\tue\n");
		File out = new File(tmp.getRoot(), "out.txt");
		AddAttributes.main(new String[] {in.getPath(), out.getPath(), table.getPath(), "UTF-8"});
		// each distinct entry and its variant with the first character of each replacement
		assertEquals(Arrays.asList(entry("Bauer"), entry("Muller"), entry("M\u00fcller"), entry("Schroder"), entry("Schr\u00f6der")),
				sortedLines(out));
	}

	@Test
	public void generatePluralsJob() throws Exception {
		File in = write("in.txt", "Bauer | GTYPE:x\nMinister\nLehrerin\nDr.\nAbt\nKatze\nHaus\n");
		// Each pattern line maps a singular ending to a plural ending, e.g. Minister ends in "er"
		// and becomes Ministern.
		File patterns = write("patterns.txt", "er\tern\nin\tinnen\ne\ten\n");
		File out = new File(tmp.getRoot(), "out.txt");
		generatePlurals.main(new String[] {in.getPath(), out.getPath(), patterns.getPath(), "UTF-8"});
		// the longest matching suffix is replaced; short, dotted and unmatched entries are left out
		assertEquals(Arrays.asList(entry("Bauern"), entry("Katzen"), entry("Lehrerinnen"), entry("Ministern")), sortedLines(out));
	}
}
