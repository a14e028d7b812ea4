package selritor.util.suffixarray;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SuffixArrayJobTest {

	@Test
	public void suffixArrayMain() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			SuffixArray.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String out = buf.toString("UTF-8");
		// row: position, suffix, then the sorted suffix with its longest common prefix to the one before
		assertTrue(out.contains("0\tacaaacatat$\t10\t$\t0\n"));
		// "acatat$" shares "aca" with "acaaacatat$" sorted before it, an lcp of 3.
		assertTrue(out.contains("4\tacatat$\t4\tacatat$\t3\n"));
		assertTrue(out.contains("10\t$\t7\ttat$\t1\n"));
		// longest common substring of the two news texts, found both ways
		assertTrue(out.contains(", believed to be an Egyptian national, was shot in the stomach and seriously wounded after lunging at \n"));
	}
}
