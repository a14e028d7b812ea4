/*
 * Rewrites the ending of a surname using a suffix table, unless a base form is already supplied.
 * The table is a static map reloaded by every constructor from the "PL_surnames_suffixes"
 * resource; each line holds a surface suffix and its replacement, separated by tabs or spaces.
 */
package it.jrc.lt.regexpfs.funop;

import it.jrc.lt.regexpfs.module.ProcessingException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

// lemmatisation of proper names
public class PLSurnameLemmatize extends FunctionalOperator
{
  /**
   * Maps a surface ending to its replacement ending; a later line with the same key overwrites an
   * earlier one.
   */
  private static HashMap<String, String> mySuffixPatterns;

  public PLSurnameLemmatize() throws ProcessingException
  {
    instantiatePatterns();
  }

  @Override
  public String getName()
  {
    return "PLSurnameLemmatize";
  }

  private static void instantiatePatterns() throws ProcessingException
  {
    try
    {
      URL pURL = FunctionalOperator.class.getResource("resources/PL_surnames_suffixes");

      if (pURL != null)
      {
        mySuffixPatterns = new HashMap<String, String>();

        BufferedReader in = new BufferedReader(new InputStreamReader(pURL.openStream(), "UTF-8"));
        String st;
        while ((st = in.readLine()) != null)
        {
          StringTokenizer stTok = new StringTokenizer(st, "\t ");
          // A line with fewer than two tokens makes nextToken throw, which becomes a
          // ProcessingException and stops loading.
          String first = stTok.nextToken();
          String second = stTok.nextToken();
          mySuffixPatterns.put(first, second);
        }
        in.close();
      }
    }
    catch (Exception e)
    {
      throw new ProcessingException("Could not read patterns from URL");
    }
  }

  @Override
  public String computeValue(String[] args)
  {
    if (args.length != 2)
      return "";
    String surface = args[0];
    String base = args[1];
    // if there is a supplied base form, leave it alone
    if (base != null && base.length() > 0)
      return base;
    int len = surface.length();
    // Candidate suffixes start at most 7 characters from the end, never before index 2, and the
    // loop ends before maxInd; so each suffix is at least 3 characters long and at least 2 leading
    // characters are kept.
    int sufInd = len - 7;

    if (sufInd < 2)
      sufInd = 2;

    int maxInd = len - 2;
    // Longer suffixes are tried first, so the longest match wins. Example: a 10-letter surname
    // tries indices 3 to 7, i.e. suffixes of length 7 down to 3, and a surname of 4 letters or
    // fewer is returned unchanged.
    while (sufInd < maxInd)
    {
      String newSuffix = (String) mySuffixPatterns.get(surface.substring(sufInd));
      if (newSuffix != null)
      {
        return (surface.substring(0, sufInd) + newSuffix);
      }
      sufInd++;
    }
    return surface;
  }
}
// class PLSurnameLemmatize extends FunctionalOperator
