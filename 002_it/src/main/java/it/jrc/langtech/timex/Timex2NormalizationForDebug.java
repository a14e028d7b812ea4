/*
 * Loads three word-to-integer tables (days of the week, months, times of day) from a UTF-8 text
 * file and passes them, with per-call inputs, to a Timex2ItemExtractor that returns normalized
 * time expressions. One constructor finds the file as <language>.txt in a directory, the other
 * takes the file directly; both parse it the same way and set the mappings list that every later
 * call reuses. Each getNormalized call first runs an init method that overwrites the instance
 * fields, then builds a new extractor, optionally computes the utterance time, and collects the
 * extracted items into a new list.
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
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Timex2NormalizationForDebug {
	/**
	 * Interface for Timex2 extractor. Input data requested: 
	 * matches
	 * text
	 * 
	 * */
	
	java.util.Date creation_date;
	/**
	 * Set by init1 (matches and text) and init2 (matches only), but the getNormalized methods hand
	 * their own arguments to the extractor, so these fields only record the last call's inputs.
	 */
	InputFSDArrayList matches;
	String text;
	private GrammarInterpreter myGInt;
	private AbstractTokenizer tokenizer;
	private Locale locale;
	/**
	 * Index 0 is day of week, 1 is month, 2 is time of day; the extractor receives this list as
	 * is. A MappingsFileException in the constructor is rethrown as an IOException.
	 */
	public ArrayList<HashMap<String, Integer>> mappings;
	
	/**
	 * Constructors for class Timex2NormalizationForDebug
	 * @throws IOException 
	 * */
	public Timex2NormalizationForDebug (File mapping_files_dir, Locale locale) throws IOException {
		// A MappingsFileException is caught below, printed and rethrown as an IOException, so a
		// missing or malformed file yields no object. An IOException or
		// NumberFormatException is not caught and escapes the constructor.
		try {
			File file = new File("");
			File file_name;
			boolean found = false;
			// Accepts an entry whose full path equals the directory path plus the platform
			// separator plus the language code and ".txt", ignoring case; e.g. directory /maps
			// with Locale("it") on a Unix-like system expects /maps/it.txt, and /maps/IT.txt also
			// matches. The first match ends the scan.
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
			// Captures the text between the first '{' and the next '}'; at least one character is
			// required, so an empty {} counts as a failed line.
			Pattern p = Pattern.compile("\\{([^}]+)\\}");
			HashMap<String, Integer> dow_mapping = new HashMap<String, Integer> ();
			HashMap<String, Integer> month_mapping = new HashMap<String, Integer> ();
			HashMap<String, Integer> tod_mapping = new HashMap<String, Integer> ();
			String[] maps;
			// The first three lines must hold, in this order, days of the week, months and times
			// of day; lines after the third are never read.
			String line = br.readLine();
			if (line != null) {
				Matcher m = p.matcher(line);
				if (m.find()) {
					maps = m.group(1).split(",");
					for (int i=0; i<maps.length; i++) {
						// Only the whole entry is trimmed before splitting on '=', so {monday=1,
						// tuesday=2} gives monday to 1 and tuesday to 2. With 'monday = 1',
						// parseInt gets ' 1' and throws. An entry without '=' throws
						// ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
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
			// Assigned only after all three tables are complete.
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
	
	/**
	 * Opens the given file directly, with no name or language check; a missing file raises
	 * FileNotFoundException, an IOException that passes through the catch unwrapped.
	 */
	public Timex2NormalizationForDebug (File mapping_file) throws IOException {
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
	
	/**
	 * Stores the arguments in fields; a null locale becomes "en". The extractor is given that
	 * stored locale.
	 */
	public void init1 (java.util.Date creation_date, InputFSDArrayList matches, String text, AbstractTokenizer tokenizer, GrammarInterpreter myGInt, Locale locale) throws UndefinedLocaleException, IOException, Exception {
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
	
	/**
	 * Unlike init1, leaves text and tokenizer untouched, so they keep what an earlier init1
	 * stored, or null on a new instance.
	 */
	public void init2 (java.util.Date creation_date, InputFSDArrayList matches, GrammarInterpreter myGInt, Locale locale) throws UndefinedLocaleException, IOException {
		this.creation_date = creation_date;
		this.matches = matches;
		this.myGInt = myGInt;
		if (locale == null) {
			this.locale = new Locale("en");
		} else {
			this.locale = locale;
		}
	}
	
	/**
	 * Sets only the date, grammar interpreter and locale; the other fields keep their previous
	 * values.
	 */
	public void init3 (java.util.Date creation_date, GrammarInterpreter myGInt, Locale locale) throws UndefinedLocaleException, IOException {
		this.creation_date = creation_date;
		this.myGInt = myGInt;
		if (locale == null) {
			this.locale = new Locale("en");
		} else {
			this.locale = locale;
		}
	}

	
	/**
	 * text_creation_date is an output list; with applyHeurist the utterance time is appended,
	 * otherwise it is left alone. The extractor gets the locale that init stores, "en" for null.
	 */
	public ArrayList<GenericTimexItem> getNormalized_timex (boolean applyHeurist, java.util.Date creation_date, InputFSDArrayList matches, String text, AbstractTokenizer tokenizer, GrammarInterpreter myGInt, Locale locale, ArrayList<GenericTimexItem> text_creation_date) throws Exception {
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem> ();
		if (applyHeurist) {
			this.init1(creation_date, matches, text, tokenizer, myGInt, locale);
			// creation_date, myGInt and tokenizer come straight from the arguments; only locale
			// and mappings are read from fields.
			Timex2ItemExtractor extraction = new Timex2ItemExtractor (myGInt, tokenizer, this.locale, creation_date, this.mappings);
			extraction.extractUtteranceTime(matches, text);
			text_creation_date.add(extraction.getUtterance_time());
			results.addAll(extraction.extractItemsFromString(matches, text));
		}
		else {
			this.init2(creation_date, matches, myGInt, locale);
			// tokenizer is still passed from the argument even though init2 does not store it.
			Timex2ItemExtractor extraction = new Timex2ItemExtractor (myGInt, tokenizer, this.locale, creation_date, this.mappings);
			results.addAll(extraction.extractItemsFromString(matches, text));
		}
		return results;
	}
	
	/**
	 * With applyHeurist, the utterance time comes from the whole-document matches and text, while
	 * items are extracted per entry of sentenceFSs, whose key is the sentence text and whose value
	 * is that sentence's matches. Without applyHeurist, sentenceFSs is ignored and the whole text
	 * is processed at once.
	 */
	public ArrayList<GenericTimexItem> getNormalizedSentenceTimex (boolean applyHeurist, java.util.Date creation_date, InputFSDArrayList matches, String text, AbstractTokenizer tokenizer, GrammarInterpreter myGInt, Locale locale, ArrayList<GenericTimexItem> text_creation_date, LinkedHashMap<String, InputFSDArrayList> sentenceFSs) throws Exception {
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem> ();
		if (applyHeurist) {
			this.init1(creation_date, matches, text, tokenizer, myGInt, locale);
			Timex2ItemExtractor extraction = new Timex2ItemExtractor (myGInt, tokenizer, this.locale, creation_date, this.mappings);
			extraction.extractUtteranceTime(matches, text);
			text_creation_date.add(extraction.getUtterance_time());
			// The same extractor that ran extractUtteranceTime is called once per sentence, in the
			// map's insertion order, and the lists are concatenated. An empty map gives an empty
			// result, but the utterance time is still appended.
			for (String sentence : sentenceFSs.keySet()) {
				results.addAll(extraction.extractItemsFromString(sentenceFSs.get(sentence), sentence));
			}
		}
		else {
			this.init2(creation_date, matches, myGInt, locale);
			Timex2ItemExtractor extraction = new Timex2ItemExtractor (myGInt, tokenizer, this.locale, creation_date, this.mappings);
			results.addAll(extraction.extractItemsFromString(matches, text));
		}
		return results;
	}
	
	/**
	 * Returns the list held by the field itself, so changes made by the caller reach every later
	 * extractor built by this instance.
	 */
	public ArrayList<HashMap<String, Integer>> getmappings () {
		return this.mappings;
	}
}
