/*
 * Parses a UTF-8 mappings file into three word-to-integer tables (days of the week, months, times
 * of day), uses them to normalize time expressions through a Timex2ItemExtractor, then fills the
 * FRONTEX slots on every returned item. A constructor either locates <language>.txt in a directory
 * or reads a given file, and the resulting mappings list is kept for the life of the instance.
 * Each getNormalized_timex call stores its inputs through init1 or init2, builds a new extractor,
 * optionally computes the utterance time, and post-processes the extracted items.
 */
package it.jrc.langtech.timex;

import it.jrc.langtech.timex.exceptions.MappingsFileException;
import it.jrc.langtech.timex.exceptions.UndefinedLocaleException;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Normalization variant that fills the FRONTEX slots of every extracted item.
 */
public class TimexFrontexNormalization {
	/**Interface for Timex2 extractor. Input data requested: 
	 * matches
	 * text
	 * 
	 * */
	
	java.util.Date creation_date;
	InputFSDArrayList matches;
	String text;
	private GrammarInterpreter myGInt;
	private AbstractTokenizer tokenizer;
	private Locale locale;
	/**
	 * Index 0 holds the day-of-week table, 1 the month table and 2 the time-of-day table, matching
	 * the file's first three lines; set once by a constructor and passed unchanged to every
	 * extractor.
	 */
	public ArrayList<HashMap<String, Integer>> mappings;
	
	/**
	 * Constructors for class TimexFrontexNormalization
	 * @throws IOException 
	 * */
	public TimexFrontexNormalization (File mapping_files_dir, Locale locale) throws IOException {
		try {
			File file = new File("");
			File file_name;
			boolean found = false;
			// A case-insensitive comparison of full paths: with directory /maps and Locale("de")
			// on a Unix-like system, /maps/de.txt or /maps/DE.txt is chosen. Only the language
			// part of the locale counts, so Locale("de", "AT") picks the same file.
			for (File f : mapping_files_dir.listFiles()) {
				file_name = f;
				if (file_name.toString().equalsIgnoreCase(mapping_files_dir.toString().concat(System.getProperty("file.separator")).concat(locale.getLanguage()).concat(".txt"))) {
					found = true;
					file = file_name;
					break;
				}
			}
			if (!found) {
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			Pattern p = Pattern.compile("\\{([^}]+)\\}");
			HashMap<String, Integer> dow_mapping = new HashMap<String, Integer> ();
			HashMap<String, Integer> month_mapping = new HashMap<String, Integer> ();
			HashMap<String, Integer> tod_mapping = new HashMap<String, Integer> ();
			String[] maps;
			// Three lines are required, in order; text outside the first {...} group on a line is
			// ignored, and lines after the third are not read.
			String line = br.readLine();
			if (line != null) {
				Matcher m = p.matcher(line);
				if (m.find()) {
					maps = m.group(1).split(",");
					for (int i=0; i<maps.length; i++) {
						// Entries look like name=number, e.g. {monday=1, tuesday=2} gives monday
						// to 1 and tuesday to 2. Spaces around '=' stay in the parts, so parseInt
						// fails on ' 2'; a later duplicate key overwrites the earlier value.
						dow_mapping.put(maps[i].trim().split("=")[0],  Integer.parseInt(maps[i].trim().split("=")[1]));
					}
				}
				else {
					throw new MappingsFileException("Failed while extracting the mappings from file");
				}
			}
			else {
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			line = br.readLine();
			if (line != null) {
				Matcher m1 = p.matcher(line);
				if (m1.find()) {
					maps = m1.group(1).split(",");
					for (int i=0; i<maps.length; i++) {
						month_mapping.put(maps[i].trim().split("=")[0],  Integer.parseInt(maps[i].trim().split("=")[1]));
					}
				}
				else {
					throw new MappingsFileException("Failed while extracting the mappings from file");
				}
			}
			else {
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			line = br.readLine();
			if (line != null) {
				Matcher m2 = p.matcher(line);
				if (m2.find()) {
					maps = m2.group(1).split(",");
					for (int i=0; i<maps.length; i++) {
						tod_mapping.put(maps[i].trim().split("=")[0],  Integer.parseInt(maps[i].trim().split("=")[1]));
					}
				}
				else {
					throw new MappingsFileException("Failed while extracting the mappings from file");
				}
			}
			else {
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			ArrayList<HashMap<String, Integer>> mappings = new ArrayList<HashMap<String, Integer>>();
			mappings.add(dow_mapping);
			mappings.add(month_mapping);
			mappings.add(tod_mapping);
			this.mappings = mappings;
		} catch (MappingsFileException e) {
			// Only MappingsFileException is rewrapped; NumberFormatException and
			// ArrayIndexOutOfBoundsException from a bad entry propagate as they are.
			System.err.println(e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the given file in the same three-line format; no locale is involved, so the locale is
	 * first set by init.
	 */
	public TimexFrontexNormalization (File mapping_file) throws IOException {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mapping_file), "UTF-8"));
			Pattern p = Pattern.compile("\\{([^}]+)\\}");
			HashMap<String, Integer> dow_mapping = new HashMap<String, Integer> ();
			HashMap<String, Integer> month_mapping = new HashMap<String, Integer> ();
			HashMap<String, Integer> tod_mapping = new HashMap<String, Integer> ();
			String[] maps;
			String line = br.readLine();
			if (line != null) {
				Matcher m = p.matcher(line);
				if (m.find()) {
					maps = m.group(1).split(",");
					for (int i=0; i<maps.length; i++) {
						dow_mapping.put(maps[i].trim().split("=")[0],  Integer.parseInt(maps[i].trim().split("=")[1]));
					}
				}
				else {
					throw new MappingsFileException("Failed while extracting the mappings from file");
				}
			}
			else {
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			line = br.readLine();
			if (line != null) {
				Matcher m1 = p.matcher(line);
				if (m1.find()) {
					maps = m1.group(1).split(",");
					for (int i=0; i<maps.length; i++) {
						month_mapping.put(maps[i].trim().split("=")[0],  Integer.parseInt(maps[i].trim().split("=")[1]));
					}
				}
				else {
					throw new MappingsFileException("Failed while extracting the mappings from file");
				}
			}
			else {
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			line = br.readLine();
			if (line != null) {
				Matcher m2 = p.matcher(line);
				if (m2.find()) {
					maps = m2.group(1).split(",");
					for (int i=0; i<maps.length; i++) {
						tod_mapping.put(maps[i].trim().split("=")[0],  Integer.parseInt(maps[i].trim().split("=")[1]));
					}
				}
				else {
					throw new MappingsFileException("Failed while extracting the mappings from file");
				}
			}
			else {
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			ArrayList<HashMap<String, Integer>> mappings = new ArrayList<HashMap<String, Integer>>();
			mappings.add(dow_mapping);
			mappings.add(month_mapping);
			mappings.add(tod_mapping);
			this.mappings = mappings;
		} catch (MappingsFileException e) {
			System.err.println(e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
	}
	
	/**Initializes the fields used for extraction
	 * 
	 * */
	
	public void init1 (java.util.Date creation_date, InputFSDArrayList matches, String text, AbstractTokenizer tokenizer, GrammarInterpreter myGInt, Locale locale) throws UndefinedLocaleException, IOException, Exception {
		// Fields are overwritten on every call; of them, only locale is read back when the
		// extractor is built.
		this.creation_date = creation_date;
		this.matches = matches;
		this.text = text;
		this.myGInt = myGInt;
		this.tokenizer = tokenizer;
		if (locale == null) {
			this.locale = new Locale("en");
		} else {
			this.locale = locale;
		}
	}
	
	/**Initializes the fields used for extraction
	 * 
	 * */
	
	public void init2 (java.util.Date creation_date, InputFSDArrayList matches, GrammarInterpreter myGInt, Locale locale) throws UndefinedLocaleException, IOException {
		// Leaves text and tokenizer as any earlier init1 set them.
		this.creation_date = creation_date;
		this.matches = matches;
		this.myGInt = myGInt;
		if (locale == null) {
			this.locale = new Locale("en");
		} else {
			this.locale = locale;
		}
	}

	/**It returns a set of normalized items, with the FRONTEX slots set.
	 * @param applyHeurist - if true, first of all apply utterance date computation heuristics and then the normalization; else just apply the normalization
	 * @param creation_date - text creation date
	 * @param matches - output of the execution of language grammar
	 * @param text - input text
	 * @param tokenizer - tokenizer
	 * @param myGInt - object initialized with the correct regular grammars
	 * @param locale - locale to be checked during extraction
	 * @param text_creation_date - receives the computed utterance time when applyHeurist is true
	 * @return ArrayList of normalized items
	 * 
	 * */
	public ArrayList<GenericTimexItem> getNormalized_timex (boolean applyHeurist, java.util.Date creation_date, InputFSDArrayList matches, String text, AbstractTokenizer tokenizer, GrammarInterpreter myGInt, Locale locale, ArrayList<GenericTimexItem> text_creation_date) throws Exception {
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem> ();
		if (applyHeurist) {
			this.init1(creation_date, matches, text, tokenizer, myGInt, locale);
			// The stored locale is passed here, so a null argument reaches the extractor as "en".
			Timex2ItemExtractor extraction = new Timex2ItemExtractor (myGInt, tokenizer, this.locale, creation_date, this.mappings);
			extraction.extractUtteranceTime(matches, text);
			// The utterance time must be computed before getUtterance_time is read; it is appended
			// to the caller's list, which this method never clears.
			text_creation_date.add(extraction.getUtterance_time());
			results.addAll(extraction.extractItemsFromString(matches, text));
			// results is created anew on each call, so the FRONTEX slots are set only on items
			// from this extraction, once all of them have been collected.
			for (GenericTimexItem object : results) {
				object.setFrontexSlots();
			}
		}
		else {
			// Without heuristics, no utterance time is computed and text_creation_date is left
			// untouched; tokenizer and text still come straight from the arguments.
			this.init2(creation_date, matches, myGInt, locale);
			Timex2ItemExtractor extraction = new Timex2ItemExtractor (myGInt, tokenizer, this.locale, creation_date, this.mappings);
			results.addAll(extraction.extractItemsFromString(matches, text));
			for (GenericTimexItem object : results) {
				object.setFrontexSlots();
			}
		}
		return results;
	}
}
