/*
 * Runs the no-argument main methods of GeoSteu, GeoDisAmbiguate and SteUtils and compares what
 * they print. out() swaps System.out for a UTF-8 buffer around a single call and restores it in
 * finally, even when the call throws. It also strips carriage returns, so the expected strings can
 * use \n on any platform.
 */
package it.jrc.nerone.geomatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.jrc.steuu.SteUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The test mains of GeoSteu, GeoDisAmbiguate and SteUtils. */
public class GeoToolsMainsTest {

	/**
	 * Unlike Runnable, this lets the lambdas passed to out() throw checked exceptions.
	 */
	interface Main {
		void run() throws Exception;
	}

	static String out(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8").replace("\r", "");
	}

	@Test
	public void geoSteuMain() throws Exception {
		assertEquals("false\n", out(() -> GeoSteu.main(new String[0])));
	}

	@Test
	public void geoDisAmbiguateMain() throws Exception {
		String out = out(() -> GeoDisAmbiguate.main(new String[0]));
		assertTrue(out, out.startsWith("Rome\nfalse  false\n"));
		assertTrue(out, out.endsWith("Results:\nGEO, 0, 5\nGUESSED, 3, 10\nGEO, 5, 5\nGEO, 100, 3\n\n"));
	}

	@Test
	public void steUtilsMain() throws Exception {
		assertEquals("String[, null, C, Ciao, Ciao]\nCIAO\n", out(() -> SteUtils.main(new String[0])));
	}
}
