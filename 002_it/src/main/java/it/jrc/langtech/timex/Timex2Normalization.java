/*
 * Finds and normalizes temporal expressions in text, returning GenericTimexItem lists built by
 * Timex2ItemExtractor. The constructors fill a list of three name-to-number maps: day-of-week,
 * month and time-of-day, in that order. These come either from a language mapping file or from the
 * JDK calendar display names for a locale. Each normalizing method first stores its inputs
 * (creation date, grammar matches, text, tokenizer, grammar, locale) on the instance, so every
 * call overwrites the previous call's state. It then builds a fresh extractor over those inputs
 * and the shared mappings and collects its items, sometimes after extracting an utterance time.
 */
package it.jrc.langtech.timex;

import it.jrc.langtech.timex.exceptions.MappingsFileException;
import it.jrc.langtech.timex.exceptions.UndefinedLocaleException;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceItem;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceSplitter;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.module.CorleoneExternal;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Timex2Normalization {

	protected static Logger logger = Logger.getLogger(Timex2Normalization.class);
	
	/**
	 * These three fields hold the inputs of the most recent init1, init2 or normalizeTimexes call,
	 * not of any fixed document.
	 */
	java.util.Date creation_date;
	InputFSDArrayList matches;
	String text;
	private GrammarInterpreter myGInt;
	private AbstractTokenizer tokenizer;
	private AbstractSentenceSplitter sentSplitter;
	private Locale locale;
	/**
	 * Index 0 maps day-of-week names, index 1 month names and index 2 time-of-day names; this list
	 * is passed unchanged to every Timex2ItemExtractor. It stays null if the locale-based
	 * constructor fails.
	 */
	public ArrayList<HashMap<String, Integer>> mappings;

	public GrammarInterpreter getMyGInt() {
		return myGInt;
	}
	public AbstractTokenizer getTokenizer() {
		return tokenizer;
	}
	public AbstractSentenceSplitter getSentSplitter() {
		return sentSplitter;
	}
	public void setMyGInt(GrammarInterpreter myGInt) {
		this.myGInt = myGInt;
	}
	public void setTokenizer(AbstractTokenizer tokenizer) {
		this.tokenizer = tokenizer;
	}
	public void setSentSplitter(AbstractSentenceSplitter sentSplitter) {
		this.sentSplitter = sentSplitter;
	}
	
	/**
	 * Picks the file whose full path equals "<dir><separator><language>.txt", ignoring case; for
	 * directory "maps" and an Italian locale, "maps/IT.txt" matches as well as "maps/it.txt". The
	 * break keeps the first match in listFiles order.
	 */
	public Timex2Normalization(File mapping_files_dir, Locale locale) throws IOException {
		
		try{
			File file = new File("");
			boolean found = false;
			for (File file_name : mapping_files_dir.listFiles()){
				if (file_name.toString().equalsIgnoreCase(mapping_files_dir.toString().concat(System.getProperty("file.separator")).concat(locale.getLanguage()).concat(".txt"))){
					found = true;
					file = file_name;
					break;
				}
			} 
			// A MappingsFileException is caught below and rethrown as an IOException, so a missing
			// language file fails construction.
			if (!found) throw new MappingsFileException("Failed while extracting the mappings from file");
		
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			// Captures the text inside the first pair of braces on a line. Each line of the file
			// must look like "label {name=2, other=3}": entries are split on commas, each entry is
			// trimmed, and the part before the first "=" becomes the key. An entry without "="
			// raises ArrayIndexOutOfBoundsException, and a non-integer value raises
			// NumberFormatException. Neither is caught here. Spaces around "=" survive the trim,
			// so "name = 2" yields key "name " and parseInt(" 2") fails.
			Pattern p = Pattern.compile("\\{([^}]+)\\}");
			HashMap<String, Integer>dow_mapping= new HashMap<String, Integer>();
			HashMap<String, Integer>month_mapping= new HashMap<String, Integer>();
			HashMap<String, Integer>tod_mapping= new HashMap<String, Integer>();
			String line;
			
			// day-of-week
			if ((line = br.readLine()) != null) {
				 Matcher m = p.matcher(line);  
			     if (m.find()){
			    	 String[] maps = m.group(1).split(",");
			    	 for (int i =0; i<maps.length; i++){
			    		 // A repeated name keeps the value from its last entry.
			    		 dow_mapping.put(maps[i].trim().split("=")[0], Integer.parseInt(maps[i].trim().split("=")[1]));
			    	 }
			     }else{
						throw new MappingsFileException("Failed while extracting the mappings from file");
					}
			}else{
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			
			//month
			if ((line = br.readLine()) != null) {
				 Matcher m = p.matcher(line);  
			     if (m.find()){
			    	 String[] maps = m.group(1).split(",");
			    	 for (int i =0; i<maps.length; i++){
			    		 month_mapping.put(maps[i].trim().split("=")[0], Integer.parseInt(maps[i].trim().split("=")[1]));
			    	 }
			     }else{
						throw new MappingsFileException("Failed while extracting the mappings from file");
					}
			}else{
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			
			// time-of-day
			if ((line = br.readLine()) != null) {
				Matcher m = p.matcher(line);  
				if (m.find()){
					String[] maps = m.group(1).split(",");
					for (int i =0; i<maps.length; i++){
						tod_mapping.put(maps[i].trim().split("=")[0], Integer.parseInt(maps[i].trim().split("=")[1]));
					}
				}else{
					throw new MappingsFileException("Failed while extracting the mappings from file");
				}
			}else{
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			
			// The list order must stay day-of-week, month, time-of-day, because consumers address
			// the maps by position.
			ArrayList<HashMap<String, Integer>> mappings = new ArrayList<HashMap<String,Integer>>();
			mappings.add(dow_mapping);
			mappings.add(month_mapping);
			mappings.add(tod_mapping);
			this.mappings = mappings;
		}catch(MappingsFileException e){
			// The message goes to stderr before being wrapped, so callers see the same text in the
			// IOException and its cause.
			System.err.println(e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
	}
	
	/**
	 * Uses the same three-line format as the directory constructor, but reads the given file
	 * directly without any language lookup.
	 */
	public Timex2Normalization(File mapping_file) throws IOException{
		
		try{		
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mapping_file), "UTF-8"));
			Pattern p = Pattern.compile("\\{([^}]+)\\}");
			HashMap<String, Integer>dow_mapping= new HashMap<String, Integer>();
			HashMap<String, Integer>month_mapping= new HashMap<String, Integer>();
			HashMap<String, Integer>tod_mapping= new HashMap<String, Integer>();
			String line;
			
			// day-of-week
			if ((line = br.readLine()) != null) {
				 Matcher m = p.matcher(line);  
			     if (m.find()){
			    	 String[] maps = m.group(1).split(",");
			    	 for (int i =0; i<maps.length; i++){
			    		 dow_mapping.put(maps[i].trim().split("=")[0], Integer.parseInt(maps[i].trim().split("=")[1]));
			    	 }
			     }else{
						throw new MappingsFileException("Failed while extracting the mappings from file");
					}
			}else{
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			
			//month
			if ((line = br.readLine()) != null) {
				 Matcher m = p.matcher(line);  
			     if (m.find()){
			    	 String[] maps = m.group(1).split(",");
			    	 for (int i =0; i<maps.length; i++){
			    		 month_mapping.put(maps[i].trim().split("=")[0], Integer.parseInt(maps[i].trim().split("=")[1]));
			    	 }
			     }else{
						throw new MappingsFileException("Failed while extracting the mappings from file");
					}
			}else{
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			
			// time-of-day
			if ((line = br.readLine()) != null) {
				Matcher m = p.matcher(line);  
				if (m.find()){
					String[] maps = m.group(1).split(",");
					for (int i =0; i<maps.length; i++){
						tod_mapping.put(maps[i].trim().split("=")[0], Integer.parseInt(maps[i].trim().split("=")[1]));
					}
				}else{
					throw new MappingsFileException("Failed while extracting the mappings from file");
				}
			}else{
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			
			ArrayList<HashMap<String, Integer>> mappings = new ArrayList<HashMap<String,Integer>>();
			mappings.add(dow_mapping);
			mappings.add(month_mapping);
			mappings.add(tod_mapping);
			this.mappings = mappings;
		}catch(MappingsFileException e){
			System.err.println(e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
	}
	
	/**
	 * Parses the mappings like the directory constructor and also stores the tokenizer and grammar
	 * that normalizeTimexes needs. The locale only selects the file and is not stored in the
	 * locale field.
	 */
	public Timex2Normalization(File mapping_files_dir, Locale locale, AbstractTokenizer tokenizer, GrammarInterpreter timexGrammar) throws IOException {
		
		try{
			File file = new File("");
			boolean found = false;
			for (File file_name : mapping_files_dir.listFiles()){
				if (file_name.toString().equalsIgnoreCase(mapping_files_dir.toString().concat(System.getProperty("file.separator")).concat(locale.getLanguage()).concat(".txt"))){
					found = true;
					file = file_name;
					break;
				}
			} 
			if (!found) throw new MappingsFileException("Failed while extracting the mappings from file");
		
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			Pattern p = Pattern.compile("\\{([^}]+)\\}");
			HashMap<String, Integer>dow_mapping= new HashMap<String, Integer>();
			HashMap<String, Integer>month_mapping= new HashMap<String, Integer>();
			HashMap<String, Integer>tod_mapping= new HashMap<String, Integer>();
			String line;
			
			// day-of-week
			if ((line = br.readLine()) != null) {
				 Matcher m = p.matcher(line);  
			     if (m.find()){
			    	 String[] maps = m.group(1).split(",");
			    	 for (int i =0; i<maps.length; i++){
			    		 dow_mapping.put(maps[i].trim().split("=")[0], Integer.parseInt(maps[i].trim().split("=")[1]));
			    	 }
			     }else{
						throw new MappingsFileException("Failed while extracting the mappings from file");
					}
			}else{
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			
			//month
			if ((line = br.readLine()) != null) {
				 Matcher m = p.matcher(line);  
			     if (m.find()){
			    	 String[] maps = m.group(1).split(",");
			    	 for (int i =0; i<maps.length; i++){
			    		 month_mapping.put(maps[i].trim().split("=")[0], Integer.parseInt(maps[i].trim().split("=")[1]));
			    	 }
			     }else{
						throw new MappingsFileException("Failed while extracting the mappings from file");
					}
			}else{
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			
			// time-of-day
			if ((line = br.readLine()) != null) {
				Matcher m = p.matcher(line);  
				if (m.find()){
					String[] maps = m.group(1).split(",");
					for (int i =0; i<maps.length; i++){
						tod_mapping.put(maps[i].trim().split("=")[0], Integer.parseInt(maps[i].trim().split("=")[1]));
					}
				}else{
					throw new MappingsFileException("Failed while extracting the mappings from file");
				}
			}else{
				throw new MappingsFileException("Failed while extracting the mappings from file");
			}
			
			ArrayList<HashMap<String, Integer>> mappings = new ArrayList<HashMap<String,Integer>>();
			mappings.add(dow_mapping);
			mappings.add(month_mapping);
			mappings.add(tod_mapping);
			this.mappings = mappings;
			this.tokenizer = tokenizer;
			this.myGInt = timexGrammar;
		}catch(MappingsFileException e){
			System.err.println(e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Builds the mappings from java.util.Calendar display names instead of a file. Because
	 * ALL_STYLES is used, long and short forms share a value; in English "Monday" and "Mon" map to
	 * Calendar.MONDAY (2), and "January" and "Jan" map to Calendar.JANUARY (0). Month values are
	 * therefore zero-based here.
	 */
	public Timex2Normalization(Locale locale, GrammarInterpreter gi, AbstractTokenizer tokenizer,
			AbstractSentenceSplitter sentSplitter) throws Exception
	{
		try
		{
			// A null locale falls back to English; the display-name maps below use the resulting
			// locale.
			if (locale != null)
				this.locale = locale;								
			else
				this.locale = new Locale("en");

			this.sentSplitter = sentSplitter;
			this.tokenizer = tokenizer;
			this.myGInt = gi;
			
			ArrayList<HashMap<String, Integer>> mappings = new ArrayList<HashMap<String,Integer>>();
			Calendar cal = new GregorianCalendar();
			// getDisplayNames can return null when the locale has no names. The HashMap copy
			// constructor then throws, the catch below logs the error, and mappings stays null.
			HashMap<String, Integer> dow_mapping = new HashMap<String, Integer>(cal.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.ALL_STYLES, this.locale));
			HashMap<String, Integer> month_mapping = new HashMap<String, Integer>(cal.getDisplayNames(Calendar.MONTH, Calendar.ALL_STYLES, this.locale));
			HashMap<String, Integer> tod_mapping = new HashMap<String, Integer>(cal.getDisplayNames(Calendar.AM_PM, Calendar.ALL_STYLES, this.locale));
			mappings.add(dow_mapping);
			mappings.add(month_mapping);
			mappings.add(tod_mapping);
			this.mappings = mappings;
		}
		catch(Exception e)
		{
			// Any failure here is only logged, so the object can exist with mappings left null.
			logger.error(e.getMessage());
		}
	}
	
	
	public Locale getLocale() {
		return locale;
	}
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	/**
	 * Records the per-call inputs, including text and tokenizer, and resolves a null locale to
	 * English before any extractor reads this.locale.
	 */
	@SuppressWarnings("restriction")
	public void init1(java.util.Date creation_date, InputFSDArrayList matches, String text, AbstractTokenizer tokenizer,
			GrammarInterpreter myGInt, Locale locale) throws UndefinedLocaleException, IOException, Exception{
		
		this.creation_date = creation_date;
		this.matches = matches;
		this.text = text;
		this.myGInt = myGInt;
		this.tokenizer = tokenizer;
				
		// default to English when no locale is given
		if (locale == null){
			this.locale = new Locale("en");
		}else{
			this.locale = locale;
		}
		
	}
	
	/**
	 * Unlike init1, this leaves text and tokenizer untouched, so those fields keep whatever an
	 * earlier call stored.
	 */
	@SuppressWarnings("restriction")
	public void init2(java.util.Date creation_date, InputFSDArrayList matches, GrammarInterpreter myGInt, Locale locale) throws UndefinedLocaleException, IOException{
		
		this.creation_date = creation_date;
		this.matches = matches;
		this.myGInt = myGInt;
		
		// default to English when no locale is given
		if (locale == null){
			this.locale = new Locale("en");
		}else{
			this.locale = locale;
		}
		
	}
	
	/**
	 * text_creation_date is an output list. With applyHeurist, the utterance time is extracted
	 * first and appended to it, and the rest of the extraction runs on the whole text. Both
	 * branches pass the caller's tokenizer and creation date straight to the extractor, and use
	 * this.locale after the null-to-English default.
	 */
	public ArrayList<GenericTimexItem> getNormalized_timex(boolean applyHeurist, java.util.Date creation_date, 
			InputFSDArrayList matches, String text, AbstractTokenizer tokenizer, GrammarInterpreter myGInt, 
			Locale locale, ArrayList<GenericTimexItem> text_creation_date) throws Exception{
		
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();
		
		if (applyHeurist){
		
			this.init1(creation_date, matches, text, tokenizer, myGInt, locale);
			Timex2ItemExtractor extraction = new Timex2ItemExtractor(myGInt, tokenizer, this.locale, creation_date,
					this.mappings);
			extraction.extractUtteranceTime(matches, text);
			text_creation_date.add(extraction.getUtterance_time());
			results.addAll(extraction.extractItemsFromString(matches, text));
		}else{
			
			this.init2(creation_date, matches, myGInt, locale);
			Timex2ItemExtractor extraction = new Timex2ItemExtractor(myGInt, tokenizer, this.locale, creation_date,
					this.mappings);
			results.addAll(extraction.extractItemsFromString(matches, text));
		}
		return results;
	}
	
	/**
	 * With applyHeurist, extraction runs once per entry of sentenceFSs, using each sentence's own
	 * feature structures and the sentence text as key. Iteration follows the TreeMap's sorted key
	 * order, not document order, and identical sentence texts share one entry. Without the
	 * heuristic, sentenceFSs is ignored and the whole text is processed at once.
	 */
	public ArrayList<GenericTimexItem> getNormalizedSentenceTimex(boolean applyHeurist, 
			java.util.Date creation_date, 
			InputFSDArrayList matches, 
			String text, 
			TreeMap<String, InputFSDArrayList> sentenceFSs, 
			AbstractTokenizer tokenizer, 
			GrammarInterpreter myGInt, 
			Locale locale, 
			ArrayList<GenericTimexItem> text_creation_date) throws Exception{
		
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();
		
		if (applyHeurist){
		
			this.init1(creation_date, matches, text, tokenizer, myGInt, locale);
			Timex2ItemExtractor extraction = new Timex2ItemExtractor(myGInt, tokenizer, this.locale, creation_date,
					this.mappings);
			extraction.extractUtteranceTime(matches, text);
			text_creation_date.add(extraction.getUtterance_time());
			for (String sentence : sentenceFSs.keySet())
				results.addAll(extraction.extractItemsFromString(sentenceFSs.get(sentence), sentence));
			
		}else{
			
			this.init2(creation_date, matches, myGInt, locale);
			Timex2ItemExtractor extraction = new Timex2ItemExtractor(myGInt, tokenizer, this.locale, creation_date,
					this.mappings);
			results.addAll(extraction.extractItemsFromString(matches, text));
		}
		return results;
	}
	
	/**
	 * Maps each sentence's token indices to character offsets through tokens. For each sentence,
	 * the output keeps the items lying wholly between its first token's start and its last token's
	 * end.
	 */
	public LinkedHashMap<AbstractSentenceItem, ArrayList<GenericTimexItem>> normalizeTimexesPerSentence(
			java.util.Date creation_date, 
			InputFSDArrayList matches, 
			ArrayList<AbstractSentenceItem> sentenceItems, 
			String text, 
			AbstractTokenizer tokenizer, 
			GrammarInterpreter myGInt, 
			Locale locale, ArrayList<AbstractTokenItem> tokens) throws Exception{
		
		LinkedHashMap<AbstractSentenceItem, ArrayList<GenericTimexItem>> sentence_results = new LinkedHashMap<AbstractSentenceItem, ArrayList<GenericTimexItem>>();
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();
		this.init1(creation_date, matches, text, tokenizer, myGInt, locale);
		Timex2ItemExtractor extraction = new Timex2ItemExtractor(myGInt, tokenizer, this.locale, creation_date,
				this.mappings);
		results.addAll(extraction.extractItemsFromString(matches, text));
		// Items are ordered by GenericTimexItem's natural ordering, so each sentence's list keeps
		// that order.
		Collections.sort(results);
		for (AbstractSentenceItem asi : sentenceItems){
			ArrayList<GenericTimexItem> gtis = new ArrayList<GenericTimexItem>();
			for (GenericTimexItem gti : results)
				if (gti.getPosFrom() >= tokens.get(asi.getStart()).getStart() && gti.getPosTo() <= tokens.get(asi.getEnd()).getEnd()){
					// The offsets are changed on the item objects themselves, so the returned
					// items no longer carry document-level positions.
					gti.setPosFrom(gti.getPosFrom() - tokens.get(asi.getStart()).getStart());
					gti.setPosTo(gti.getPosTo() - tokens.get(asi.getStart()).getStart());
					gtis.add(gti);
				}
			// Every sentence gets an entry, even with an empty list, and the LinkedHashMap keeps
			// the order of sentenceItems.
			sentence_results.put(asi, gtis);
		}
			
		
		return sentence_results;
	}
	
	
	/**
	 * Requires myGInt and tokenizer to be set already, through the grammar-taking constructors or
	 * the setters. Title and description are joined with " . " and the joined text becomes the
	 * stored text.
	 */
	public ArrayList<GenericTimexItem> normalizeTimexes(java.util.Date creation_date, String title, String description) throws Exception{
		this.creation_date = creation_date;
		this.text = title + " . " + description;
		matches = myGInt.applyOnText(text.toCharArray());
		
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();
		Timex2ItemExtractor extraction = new Timex2ItemExtractor(myGInt, tokenizer, locale, this.creation_date,
				this.mappings);
		// The grammar is applied a second time to the same text for utterance-time extraction, and
		// the number of title tokens is handed to the extractor along with it.
		extraction.extractUtteranceTime(myGInt.applyOnText(text.toCharArray()), text, tokenizer.tokenize(title).size());
		results.addAll(extraction.extractItemsFromString(matches, text));
		Collections.sort(results);
		
		return results;
		
	}
	
	
	/**
	 * The text parameter is reassigned locally as title plus " . " plus body, so the stored text
	 * field is not updated by this overload.
	 */
	public ArrayList<GenericTimexItem> normalizeTimexes(java.util.Date creation_date, String title, String text, RSSItem article) throws Exception{
		this.creation_date = creation_date;
		text = title + " . " + text;
		ArrayList<SimpleElement> emmentities = new ArrayList<SimpleElement>();
		// Both entity and guess elements are gathered, and a null result from getElements is
		// skipped.
		if (article.getElements("emm:entity") != null)
			emmentities.addAll(article.getElements("emm:entity"));
		if (article.getElements("emm:guess") != null)
			emmentities.addAll(article.getElements("emm:guess"));
		// The entities go to a static holder on CorleoneExternal, so this must happen before
		// applyOnText below. Each call replaces the data left by the previous one.
		CorleoneExternal.setData(emmentities);
		matches = myGInt.applyOnText(text.toCharArray());
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();
		Timex2ItemExtractor extraction = new Timex2ItemExtractor(myGInt, tokenizer, locale, this.creation_date,
				this.mappings);
		extraction.extractUtteranceTime(myGInt.applyOnText(text.toCharArray()), text, tokenizer.tokenize(title).size());
		results.addAll(extraction.extractItemsFromString(matches, text));
		// As in the other overload, results are sorted before being returned.
		Collections.sort(results);
		
		return results;
		
	}
}
