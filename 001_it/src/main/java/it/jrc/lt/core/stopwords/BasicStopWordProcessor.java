/*
 * Loads a stop-word set for each language in a fixed list from classpath resources, once per
 * process, and answers membership queries against those sets. The private constructor reads every
 * listed resource into a map from language code to word set, and getInstance creates that single
 * instance on its first call. isStopword and supportsLanguage only read the map. A language whose
 * resource failed to load is therefore unsupported, and none of its terms count as stop words.
 */
package it.jrc.lt.core.stopwords;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;

public class BasicStopWordProcessor extends StopWordProcessor
{
	private static BasicStopWordProcessor me = null;
	/**
	 * Keyed by the first line of each resource, not by the names in languageFiles.
	 */
	private HashMap<String,HashSet<String>> stopwords = new HashMap<String,HashSet<String>>();
	
	/**
	 * Resource names under resources/stopwords/; in each file the first line is the language code
	 * and every later line is one stop word.
	 */
	private static String languageFiles[] =
		{"BULGARIAN", "CATALAN", "CROATIAN", "CZECH", "DANISH", "DUTCH", "ENGLISH",
		 "ESTONIAN", "FINNISH", "FRENCH", "GERMAN", "GREEK", "HUNGARIAN", "ICELANDIC",
		 "IRISH", "ITALIAN", "LATVIAN", "LITHUANIAN", "NORWEGIAN-BOKMAL", "NORWEGIAN-NYNORSK",
		 "POLISH", "PORTUGUESE", "ROMANIAN", "RUSSIAN", "SLOVAK", "SLOVENE", "SPANISH", "SWEDISH"};		

	@Override
	public boolean isStopword(String term, String languageId)
	{
		// An unknown language id gives false rather than an error, and matching is exact and
		// case-sensitive.
		HashSet<String> myStopwords = stopwords.get(languageId);
		
		if (myStopwords != null)
		{
			return myStopwords.contains(term);
		} else {
			return false;
		}
	}

	@Override
	public boolean supportsLanguage(String languageId)
	{
		if (stopwords.get(languageId) != null)
		{
			return true;
		}
		return false;
	}	
	
	private BasicStopWordProcessor() 
	{
		logger.info("Start loading stop word lists");
		
    	int numLanguages = languageFiles.length;
    	
    	for (int i=0; i<numLanguages; i++)
    	{
    		String next = languageFiles[i];

    		HashSet<String> entries = new HashSet<String>();
    		
    		String where = new StringBuilder("resources/stopwords/").append(next).toString();
    		logger.info(new StringBuilder("Start loading stop word lists from: ").append(where).toString());
    		
    		try
    		{
        		// A missing resource yields a null stream, so building the reader throws, and the
        		// catch logs the path and skips that language.
        		InputStream ix = Thread.currentThread().getContextClassLoader().getResourceAsStream(where);

        		BufferedReader in = new BufferedReader(new InputStreamReader(ix, "UTF-8")); 
        		// Read before the loop, so the code line is never added as a stop word.
        		String langCode = in.readLine();
    			
    			String line;  
    			while((line = in.readLine()) != null)	
    			{
    				entries.add(line);
    			}   
    			
    			in.close();
    			
    			logger.info(new StringBuilder("End loading stop word list for language: ").append(langCode).toString());
    			
    			// Two files with the same first line would leave only the set loaded later.
    			stopwords.put(langCode, entries);    		
    		} catch (Exception e)
    		{
    			logger.error(new StringBuilder("BasicStopWordProcessor had problems accessing the reosource under: ").append(where).toString());
    		}
    	}		
	}
	
	/**
	 * Builds the map on the first call and returns the same instance on every later call.
	 */
	public static BasicStopWordProcessor getInstance()
	{
		if (me == null)
		{
			me = new BasicStopWordProcessor();
		}
		return me;
	}

}
