/*
 * Loads the test document folder with the file-system loader under two interpreters and checks the
 * header rules of the basic interpreter. In the basic format, as headerRules writes it, each
 * document is an ID, a language code, a date, a URL, a metadata line and a title, followed by body
 * lines. The raw interpreter keeps each file whole as text, with an empty title and no metadata.
 */
package it.jrc.lt.core.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.jrc.lt.core.language.ISO639_Language;

import java.util.HashMap;
import java.util.Iterator;

import org.junit.Test;

public class DocumentLoaderTest {

	private static final String DOCS = "src/test/resources/termextraction/docs";

	@Test
	public void basicLoaderReadsSubFoldersAndSkipsTheMalformedFile() {
		// The iterator yields null for a file the interpreter rejects instead of stopping, so the
		// loop counts nulls. Of the four files under the folder and its sub-folders, one is null
		// and three parse.
		Iterator<TextDocument> it = new FileSystemDocumentLoader(BasicDocumentInterpreter.getInstance())
				.getDocumentIterator(DOCS);
		HashMap<Integer, TextDocument> byId = new HashMap<Integer, TextDocument>();
		int nulls = 0;
		while (it.hasNext()) {
			TextDocument d = it.next();
			if (d == null) nulls++;
			else byId.put(d.getMetadata().getID(), d);
		}
		assertEquals(1, nulls);
		assertEquals(3, byId.size());
		TextDocument d1 = byId.get(1);
		assertEquals("Flood warning issued for the river valley", d1.getTitle());
		assertTrue(d1.getText().startsWith("Heavy rain caused a flood warning"));
		TextDocumentMetadata m = d1.getMetadata();
		assertEquals(ISO639_Language.ENGLISH, m.getLanguage());
		assertEquals("5/3/2012", m.getCreationDate().toString());
		assertEquals("http://localhost/news/1", m.getURL());
		// The metadata line holds pairs split by '|', with ':' between key and value.
		assertEquals("web", m.getMetaData("source"));
		assertEquals("news", m.getMetaData("type"));
		assertEquals("agency", byId.get(3).getMetadata().getMetaData("source"));
	}

	@Test
	public void rawLoaderKeepsEveryFileWhole() {
		Iterator<TextDocument> it = new FileSystemDocumentLoader(RawDocumentInterpreter.getInstance())
				.getDocumentIterator(DOCS);
		int n = 0;
		while (it.hasNext()) {
			TextDocument d = it.next();
			// Each of the four files, the malformed one included, comes back whole, so its
			// language line 'en' stays inside the text.
			assertEquals("", d.getTitle());
			assertFalse(d.metaDataExists());
			assertTrue(d.getText().contains("\nen\n"));
			n++;
		}
		assertEquals(4, n);
	}

	private static TextDocument interpret(String s) throws DocumentProcessingException {
		return BasicDocumentInterpreter.getInstance().interpretDocument(s);
	}

	@Test
	public void headerRules() throws Exception {
		// an unknown language is taken as English; an empty metadata line gives no metadata map
		TextDocument d = interpret("7\nxx\n31/12/1999\nhttp://localhost/a\n\nTitle\nBody line 1\nBody line 2\n");
		// An unknown language code falls back to English. The body keeps its line breaks and its
		// trailing newline.
		assertEquals(ISO639_Language.ENGLISH, d.getMetadata().getLanguage());
		assertFalse(d.getMetadata().hasOtherMetaData());
		assertEquals("Body line 1\nBody line 2\n", d.getText());
		assertEquals(ISO639_Language.GERMAN, interpret("8\nde\n01/01/2000\nu\na:b\nT\nx").getMetadata().getLanguage());
		String[] bad = {
				"9\nen\n1/1/2000\nu\na:b\nT\nx",      // date not in DD/MM/YYYY
				"9\nen\n32/01/2000\nu\na:b\nT\nx",    // day out of range
				"9\nen\n01/01/2000\nu\na:b|c\nT\nx",  // a key without a value
		};
		// Each input must throw DocumentProcessingException, and fail names the input that was
		// accepted.
		for (String b : bad) {
			try {
				interpret(b);
				fail(b);
			} catch (DocumentProcessingException expected) {
			}
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void loaderRejectsAFileAsRoot() {
		// The root must be a directory: a file path throws IllegalArgumentException as soon as
		// getDocumentIterator is called.
		new FileSystemDocumentLoader(RawDocumentInterpreter.getInstance())
				.getDocumentIterator(DOCS + "/doc1.txt");
	}
}
