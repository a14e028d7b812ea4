/*
 * Compares two parsed answers with the Swing diff tools Main and LastOne and checks the text
 * LastOne shows for an item. The comparison method is private, so differ calls it by reflection.
 * The new answer is the old sample with one extra guess placed before the Rome place. Both tools
 * open windows when constructed, so the test is skipped on a headless machine and the windows are
 * disposed in finally.
 */
package it.jrc.nerone.debug.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assume;
import org.junit.Test;

import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;

/** The Swing diff tools Main and LastOne on the shipped sample answer (they open a window when made). */
public class DiffToolsTest {

	/**
	 * Looks up the private areDifferent(RSSItem, RSSItem) on the tool's own class and unboxes its
	 * Boolean result.
	 */
	private static boolean differ(Object tool, RSSItem oldItem, RSSItem newItem) throws Exception {
		Method m = tool.getClass().getDeclaredMethod("areDifferent", RSSItem.class, RSSItem.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(tool, oldItem, newItem);
	}

	@Test
	public void guessesCountAndPlacesAreHighlighted() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		String old = new String(Files.readAllBytes(Paths.get("apache-tomcat-8.5.4/webapps/output/oldone/guessing.coref/2-sample.xml")),
				StandardCharsets.UTF_8);
		// the new answer has one guess more
		String added = old.replace("<emm:georss name=\"Rome", "<emm:guess type=\"o\" subtype=\"ORG\" count=\"1\" pos=\"0\""
				+ " name=\"Baltic Shipping Ltd\" rules=\"mo_suffix\">Baltic Shipping Ltd</emm:guess>\n<emm:georss name=\"Rome");
		RSSItem oldItem = new RSSParser().parse(new StringReader(old)).getItems().get(0);
		RSSItem newItem = new RSSParser().parse(new StringReader(added)).getItems().get(0);
		Main main = new Main();
		LastOne last = new LastOne();
		try {
			assertTrue(differ(main, oldItem, newItem));
			assertTrue(differ(last, oldItem, newItem));
			// The same item against itself must not count as different.
			assertFalse(differ(last, oldItem, oldItem));
			// "Show file": the place Rome (pos 79) is highlighted, its token led by its offset
			ErrorDialog mom = new ErrorDialog(last.df, "");
			// The text is built as title plus ". " plus body, the same layout the pos values are
			// counted in.
			last.setColoredText(mom, oldItem.getTitle() + ". " + oldItem.getText(), oldItem);
			assertTrue(mom.textArea.getText(), mom.textArea.getText().contains("79Rome"));
			mom.dispose();
		} finally {
			// Disposed in finally so the windows close even when an assertion fails.
			main.df.dispose();
			last.df.dispose();
		}
	}
}
