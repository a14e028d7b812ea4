/*
 * Gives a Polish surname its base form. A non-empty base form passed in is returned unchanged;
 * otherwise an ending found in a suffix table is swapped for its replacement. The constructor
 * fills the static table, which all instances share, so an instance must be built before
 * computeValue runs.
 */
package it.jrc.lt.regexpfs.funop;

import it.jrc.lt.regexpfs.module.ProcessingException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

public class PLSurnameLemmatize extends FunctionalOperator
{
	/**
	 * Maps an ending to its replacement ending; when two lines give the same ending, the later one
	 * overwrites the earlier.
	 */
	private static HashMap<String, String> mySuffixPatterns;
	
	public PLSurnameLemmatize() throws ProcessingException
	{
		instantiatePatterns();
	}
	
	public String getName()
	{
		return "PLSurnameLemmatize";
	}
	
	private static void instantiatePatterns() throws ProcessingException
	{
		try
		{
			URL resourceUrl = FunctionalOperator.class.getResource("resources/PL_surnames_suffixes");

			if (resourceUrl != null)
			{
				mySuffixPatterns = new HashMap<String, String>();

				BufferedReader reader = new BufferedReader(new InputStreamReader(resourceUrl.openStream(), "UTF-8"));

				String line;

				// each line: suffix to replace, replacement suffix
				while ((line = reader.readLine()) != null)
				{
					// Tabs and spaces both separate the fields, and tokens after the second are
					// ignored; a line with fewer than two tokens throws, and the catch below turns
					// that into a ProcessingException.
					StringTokenizer tokenizer = new StringTokenizer(line, "\t ");
					String first = tokenizer.nextToken();
					String second = tokenizer.nextToken();
					mySuffixPatterns.put(first, second);
				}

				reader.close();
			}	
		}
		catch (Exception e)
		{
          throw new ProcessingException("Could not read patterns from URL");
        }
    }

	public String computeValue(String[] args) {
		if (args.length != 2)
			return "";
		String surface = args[0];
		String base = args[1];
		if (base != null && base.length() > 0)
			return base;
		else { 
			// try suffixes from the longest (up to 7 chars) to the shortest (3 chars)
			int len = surface.length();
			// Example: "Kowalskiego" (11 chars) starts at index 4 and tests "lskiego", "skiego",
			// "kiego", "iego" and last "ego" at index 8, so the stem always keeps at least two
			// characters.
			int sufInd = len - 7;
			if (sufInd < 2)
				sufInd = 2;
			int maxInd = len - 2;
			while (sufInd < maxInd) {
				String newSuffix = mySuffixPatterns.get(surface.substring(sufInd));
				if (newSuffix != null) {
					return surface.substring(0, sufInd) + newSuffix;
				}
				sufInd++;
			}
		}
		return surface;
	}
	

}
