package selritor.util.sorting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternSortingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sortLinesInBlocksOfEverySize() throws Exception {
		File in = tmp.newFile("in.txt");
		File out = new File(tmp.getRoot(), "out.txt");
		String tapes = new File(tmp.getRoot(), "tape").getPath();
		// lines longer than the read buffer too, so that a merge pass reading the output file it
		// writes loses lines
		for (String tail : new String[] {"", String.join("", Collections.nCopies(5000, "x"))})
		for (int n : new int[] {0, 1, 3, 5, 8, 13}) {
			List<String> words = new ArrayList<String>();
			// Seeding with n makes each input reproducible, and values below 100 allow duplicate
			// words.
			Random rnd = new Random(n);
			for (int i = 0; i < n; i++) words.add("w" + rnd.nextInt(100) + tail);
			// blank lines are dropped
			List<String> text = new ArrayList<String>(words);
			text.add("  ");
			Files.write(in.toPath(), text, StandardCharsets.UTF_8);
			Collections.sort(words);
			for (int block : new int[] {2, 3, 10}) {
				// Deleting the old output keeps the previous block size's result from passing this
				// check.
				out.delete();
				new ExternSorting(block, new StringComparator(), tapes).sort(in.getPath(), out.getPath(), "UTF-8", false);
				assertEquals("n=" + n + " block=" + block, words, Files.readAllLines(out.toPath(), StandardCharsets.UTF_8));
				// The tape file named by the prefix plus "1" must be gone once the sort returns.
				assertFalse(new File(tapes + "1").exists());
			}
		}
	}

	@Test
	public void sortMarkedStrings() throws Exception {
		File in = tmp.newFile("in.txt");
		Files.write(in.toPath(), "pear\nred$apple$fig\nx$banana$".getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "out.txt");
		new ExternSorting(2, new StringComparator(), new File(tmp.getRoot(), "tape").getPath()).sort(in.getPath(), out.getPath(), "UTF-8", true);
		// With the last argument true the records end in $ and may contain newlines: "pear\nred",
		// "apple", "fig\nx" and "banana" sort to apple, banana, fig\nx, pear\nred, each followed
		// by $, with no final newline.
		assertEquals("apple$banana$fig\nx$pear\nred$", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}
}
