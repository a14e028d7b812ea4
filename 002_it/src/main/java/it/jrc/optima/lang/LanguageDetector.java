/*
 * Guesses the language of an RSS item by matching its title and text against per-language word
 * lists, and may correct the language the item already carries. The constructor reads every .def
 * file in the resource directory, gives each language an index in file order and builds one table
 * from word to the languages and weights it occurs with, which goes to the matcher; a
 * LanguageMatch over the same language list collects scores. process resets and reuses that
 * LanguageMatch on each call. retrieveLatestDefinitions downloads a zip of definitions and writes
 * them as .def files into the same directory, leaving the in-memory tables as they are.
 */
package it.jrc.optima.lang;

import it.jrc.emmtools.LanguageMatch;
import it.jrc.emmtools.LanguageScore;
import it.jrc.emmutils.FileExtFilter;
import it.jrc.emmutils.HTTPStream;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.RSSItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LanguageDetector {
	private static final Logger logger = LogManager.getLogger("it.jrc.optima.lang.LanguageDetector");

	private MatchWords matcher;
	/**
	 * Created by initLanguages after the matcher has its table and reset at the start of each
	 * process call, so one detector must not run two process calls at once.
	 */
	private LanguageMatch matchResult;
	private String languageDefDir;
	private String resourcePath;

	private HashMap<String, Vector<RSSItem>> languageItems = null;
	private Iterator<Vector<RSSItem>> langIterator = null;

	private ArrayList<String> languages = null;

	public LanguageDetector(String resourcePath) throws IOException {
		matcher = MatchWords.getInstance("LanguageDetector");
		this.resourcePath = resourcePath;
		// populate runtime structure
		initLanguages(resourcePath);
	}

	public RSSItem process(RSSItem inputItem) {
		matchResult.init();

		// Title and text are joined with no separator between them.
		matcher.match(inputItem.getTitle()+inputItem.getText(), matchResult);

		LanguageScore[] scores = matchResult.getScores();

		String itemLanguage = inputItem.getLanguage();
		
		// Without a language on the item, the first score's language is taken whatever its score.
		if (itemLanguage == null){
			inputItem.setLanguage(scores[0].language);
			logger.info("language found = "+scores[0].language+"  with score = "+scores[0].score);
		}else{
			logger.info("found item in "+itemLanguage+" language.");
			String language = itemLanguage;
			// The item's language is kept when the first score is 0, at most 90, or names the same
			// language; only a different language above 90 can replace it. Example: item "hr" with
			// "sr" at 95 stays "hr"; item "en" with "fr" at 95 becomes "fr".
			if (scores[0].score==0){
				logger.info("could not detect language for "+inputItem.getTitle()+"("+inputItem.getGuid()+")");
			} else if ((scores[0].score>90) && (!scores[0].language.equals(itemLanguage))){
				// closely related languages are not told apart reliably,
				// so the item's own language is kept within such a group
				language = scores[0].language;
				// moldovan/romanian confusion
				if (language.equals("mo") || language.equals("ro")){
					if (itemLanguage.equals("mo") || itemLanguage.equals("ro"))
						language = itemLanguage;
				}else if (language.equals("hr") || language.equals("sr") || language.equals("bs")){
					if (itemLanguage.equals("hr") || itemLanguage.equals("sr") || itemLanguage.equals("bs"))
						language = itemLanguage;					
				}
				else if (language.equals("uk") || language.equals("ru") || language.equals("be")){
					if (itemLanguage.equals("uk") || itemLanguage.equals("ru") || itemLanguage.equals("be"))
						language = itemLanguage;					
				}
				
				if (!language.equals(itemLanguage)){
					logger.info("language "+language+" found instead of "+itemLanguage+" for "+inputItem.getTitle()+"("+inputItem.getGuid()+")");
					inputItem.setLanguage(language);
				}
			}else{
				logger.info("language found = "+scores[0].language+"  with score = "+scores[0].score);
			}
		}
		return inputItem;
	}

	private void initLanguages(String resourcePath) throws IOException {
		try {
			this.languageDefDir = resourcePath;
			Hashtable<String, StringBuilder> words = new Hashtable<String, StringBuilder>();

			languages = new ArrayList<String>();

			//get list of known languages
			File dir = new File(languageDefDir);
			File[] languageFiles = dir.listFiles(new FileExtFilter(".def"));			
			logger.info("found " + languageFiles.length + " languages in "+languageDefDir);

			// read definitions for each language and
			// build hash table with mapping word->languages
			for (int languageIndex = 0; languageIndex < languageFiles.length; languageIndex++) {
				File f = languageFiles[languageIndex];

				int ind = f.getName().indexOf(".def");
				String lan = f.getName().substring(0, ind);

				logger.info("reading words for " + lan);
				languages.add(lan);

				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
				String word = br.readLine();

				// Weights fall from 200 by one per line, so earlier lines weigh more and at most
				// 200 lines of each file are read; as chars, each weight fits in one position of
				// the entry.
				for (char weight = 200; (word != null) && (weight > 0);word = br.readLine(), weight-=1) {					
					StringBuilder sb = words.get(word);
					if (sb == null) {
						sb = new StringBuilder();
						sb.append('\0');
					}
					// The index is the file's position in languageFiles, the same order as the
					// languages list given to LanguageMatch.
					sb.append((char)languageIndex).append(weight);
					int nLan = sb.charAt(0) + 1;
					sb.setCharAt(0, (char) nLan);
					words.put(word, sb);
				}
			}
			matcher.init(words);
			matchResult = new LanguageMatch(languages);
		} catch (IOException e) {
			logger.error("Failed to initialize language detection", e);
			throw e;
		}
	}

	public void retrieveLatestDefinitions(String resourceURL) {
		try {
			languageDefDir = resourcePath;
			ZipInputStream resourceZip = new ZipInputStream(new HTTPStream(resourceURL));

			ZipEntry resourceDir = resourceZip.getNextEntry();
			// Expects each language as a directory entry such as "xx/" followed by its file entry;
			// the trailing slash is cut to get the code, and the loop ends at the zip's end or
			// where a directory entry is expected but a file comes.
			while ((resourceDir != null) && resourceDir.isDirectory()) {
				String dir = resourceDir.getName();
				String language = dir.substring(0, dir.length() - 1);

				ZipEntry resourceFile = resourceZip.getNextEntry();

				// If the entry after a directory is again a directory, it becomes the next
				// language directory and the earlier one gets no file.
				if (!resourceFile.isDirectory()){
					// entry names must not lead outside the definitions directory
					if (language.contains("..") || language.contains("/") || language.contains("\\")) {
						logger.error("skipping invalid language entry " + dir);
						resourceZip.closeEntry();
						resourceDir = resourceZip.getNextEntry();
						continue;
					}
					File languageDef = new File(languageDefDir + "/" + language + ".def");
					OutputStream out = new FileOutputStream(languageDef);
					int chunkSize = 16 * 1024;
					byte[] ba = new byte[chunkSize];
					// read returns -1 at the end of the current entry, which ends the copy of this
					// file.
					for (int bytesRead = resourceZip.read(ba, 0, chunkSize); bytesRead >= 0; bytesRead = resourceZip
						.read(ba, 0, chunkSize)) {
						out.write(ba, 0, bytesRead);
					}
					out.flush();
					out.close();
					resourceZip.closeEntry();
					resourceDir = resourceZip.getNextEntry();
				} else
				resourceDir = resourceFile;
			}
		} catch (Exception e) {
			// Any failure is only logged; .def files written before it stay in place.
			logger.error("could not produce language resource definitions", e);
		}
	}
}
