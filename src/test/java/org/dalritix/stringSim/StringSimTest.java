package org.dalritix.stringSim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringSimTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void weightedEditDistance() throws Exception {
		// one- and two-character weights, both directions, case-insensitive
		File w = write(tmp.getRoot(), "weights.txt", "#CASEINSENSITIVE\n#BIJECTIVE\nc|k\t0.1\nks|x\t0.2\nw|v\t0.3\nh|$\t0.2\n");
		Distance d = new Distance(w.getPath());
		assertEquals(0.2f, d.LDpbp("Alexander", "Aleksander"), 1e-5);
		assertEquals(0.2f, d.LDpbp("Aleksander", "Alexander"), 1e-5);
		assertEquals(0.3f, d.LDpbp("Wladimir", "Vladimir"), 1e-5);
		assertEquals(0.2f, d.LDpbp("Thomas", "Tomas"), 1e-5);
		// unlisted pairs cost 1
		assertEquals(2f, d.LDpbp("Jan", "Jon "), 1e-5);
		assertEquals(1f, d.LDsimpbp("Marco", "Marco"), 1e-5);
		// case-insensitive keys: "C|k" is found as "c|k"
		assertEquals(0.1f, d.LDpbp("Carl", "karl"), 1e-5);
		assertEquals(1f - 0.2f / 10, d.LDsimpbp("Alexander", "Aleksander"), 1e-5);
		assertEquals(2, d.LD("Alexander", "Aleksander"));
		// the first "<>" line switches to reading the name pairs after it, at the default distance 0
		Ponderation dict = new Ponderation(write(tmp.getRoot(), "dict.txt", "c|k\t0.1\nAl <> Alan\nJon <> John\n").getPath());
		assertEquals(0f, dict.distTwoStrings("Jon", "John"), 1e-5);
		assertEquals(1f, dict.distTwoStrings("J", "o"), 1e-5);
	}

	@Test
	public void transliterationWithLongestMatch() throws Exception {
		File dir = tmp.newFolder("matrices");
		write(dir, "matrix-ru-en.txt", "\u0430|a\t0\n\u0431|b\t0\n\u0432|v\t0\n\u0438|i\t0\n\u0440|r\t0\n\u0441|s\t0\n"
				+ "\u043e|o\t0\n\u0449|shch\t0\n\u0435|e\t0\n\u043a|k\t0\n\u043e\u0432|off\t0\n\u043e\u0432|ov\t1\n");
		Transliteration t = new Transliteration(dir.getPath());
		t.init("ru", "en");
		// "ов" is read as one unit with its cheapest target; unknown characters stay as they are
		assertEquals("boris shcherbakoff", t.translit("ru", "\u0431\u043e\u0440\u0438\u0441 \u0449\u0435\u0440\u0431\u0430\u043a\u043e\u0432", "en"));
		assertEquals("[abc]", t.translit("xx", "abc", "en"));
		assertTrue(t.translit("ru", "\u0436", "en").equals("\u0436"));
	}
}
