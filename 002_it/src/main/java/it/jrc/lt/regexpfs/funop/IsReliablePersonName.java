/*
 * Judges whether a whitespace-separated name looks reliable. Each token is mapped to a
 * part-of-speech code through a morphology resource, and the codes are joined with hyphens into a
 * pattern. A name whose pattern is listed in a patterns resource is accepted only if the whole
 * name is found in a gazetteer. Morphology, patterns and gazetteer are static and reloaded by
 * every constructor call, so all instances share the last loaded copies. Each resource is looked
 * up relative to FunctionalOperator, and a missing resource leaves its field unset.
 */
package it.jrc.lt.regexpfs.funop;

import it.jrc.lt.core.component.gazetteer.AbstractDisjunctionOfGazetteerItems;
import it.jrc.lt.core.component.gazetteer.AbstractGazetteer;
import it.jrc.lt.core.component.morphology.AbstractDisjunctionOfMorphologyItems;
import it.jrc.lt.core.component.morphology.AbstractMorphology;
import it.jrc.lt.core.component.morphology.AbstractMorphologyItem;
import it.jrc.lt.core.component.morphology.MultextPartOfSpeech;
import it.jrc.lt.regexpfs.module.ProcessingException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.StringTokenizer;

public class IsReliablePersonName extends FunctionalOperator
{
  private static AbstractMorphology morph;
  private static HashSet<String> filterOutPatterns;
  private static AbstractGazetteer gazetteer;

  /**
   * Index of the noun "Type" attribute, used to test each noun reading for the proper-noun value
   * 'p'.
   */
  private static final int NOUN_TYPE = MultextPartOfSpeech.NOUN.getTagIndex("Type");

  /**
   * Loads morphology, then patterns, then the gazetteer; a failure in any of them aborts
   * construction with ProcessingException.
   */
  public IsReliablePersonName() throws ProcessingException
  {
    instantiateMorphology();
    instantiatePatterns();
    instantiateGazetteer();
  }

  private static void instantiateGazetteer() throws ProcessingException
  {
    URL pURL = null;

    try
    {
      pURL = FunctionalOperator.class.getResource("resources/EN_FULL_NAMES.gz");
      if (pURL != null)
      {
        gazetteer = AbstractGazetteer.createInstance("basicGazetteer");
        DataInputStream d = new DataInputStream(new BufferedInputStream(pURL.openStream()));
        gazetteer.readFromStream(d);
      }
    }
    catch (Exception e)
    {
      throw new ProcessingException("Could not read gazetteer file: " + pURL.getPath());
    }
  }

  private static void instantiateMorphology() throws ProcessingException
  {
    URL pURL = null;

    try
    {
      pURL = FunctionalOperator.class.getResource("resources/EN.mor");
      if (pURL != null)
      {
        morph = AbstractMorphology.createInstance("multextMorphology");
        DataInputStream d = new DataInputStream(new BufferedInputStream(pURL.openStream()));
        morph.readFromStream(d);
      }
    }
    catch (Exception e)
    {
      throw new ProcessingException("Could not read morphology file: " + pURL.getPath());
    }
  }

  private static void instantiatePatterns() throws ProcessingException
  {
    try
    {
      URL pURL = FunctionalOperator.class.getResource("resources/EN.patterns");
      if (pURL != null)
      {
        filterOutPatterns = new HashSet<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(pURL.openStream()));
        String st;
        // Each line is stored verbatim and later compared whole against the output of
        // createPOSPattern.
        while ((st = in.readLine()) != null)
          filterOutPatterns.add(st);
        in.close();
      }
    }
    catch (Exception e)
    {
      throw new ProcessingException("Could not read patterns from URL");
    }
  }

  /**
   * Returns null when the morphology or the patterns did not load, which makes computeValue answer
   * "yes".
   */
  private String createPOSPattern(String input)
  {
    StringTokenizer sT = new StringTokenizer(input, " \t\n\r", false);
    StringBuffer output = new StringBuffer();

    if (morph == null)
      return null;
    if (filterOutPatterns == null)
      return null;

    while (sT.hasMoreElements())
    {
      String nextToken = sT.nextToken();
      String pos = null;
      // One-character tokens, and two-character tokens whose second character is '.', count as
      // initials and are tagged "Np" without a morphology lookup; e.g. "J" and "J." both become
      // "Np".
      if (nextToken.length() <= 2)
      {
        if (nextToken.length() == 1)
          pos = "Np";
        else if (nextToken.charAt(1) == '.')
          pos = "Np";
      }

      if (pos == null)
      {
        // The exact form is tried first and the lower-cased form second, so a capitalised word can
        // still match a dictionary entry.
        pos = morph.getPartOfSpeech(nextToken);
        if (pos == null)
          pos = morph.getPartOfSpeech(nextToken.toLowerCase());

        if (pos != null)
        {
          output.append(pos);
          // Is this noun also a proper noun?
          boolean isProperNoun = false;
          // The readings are searched again, and if any noun reading has the proper-noun type, 'p'
          // is appended to the tag already written.
          AbstractDisjunctionOfMorphologyItems minfo = morph.search(nextToken);
          if (minfo == null)
          {
            minfo = morph.search(nextToken.toLowerCase());
          }
          int lenMinfo = minfo.getNumberOfItems();
          for (int j = 0; j < lenMinfo; j++)
          {
            AbstractMorphologyItem myItem = minfo.getItem(j);
            if (myItem.getPos() == MultextPartOfSpeech.NOUN.getCode())
            {
              if (myItem.getTag(NOUN_TYPE) == 'p')
              {
                isProperNoun = true;
                break;
              }
            }
          }
          if (isProperNoun)
            output.append('p');
        }
        else
          output.append('U');
      }
      else
      // Single initial
      {
        output.append(pos);
      }
      // Tags are separated by '-'; e.g. a two-word name with both words unknown gives "U-U".
      if (sT.hasMoreElements())
        output.append('-');
    }
    return output.toString();
  }

  @Override
  public String computeValue(String[] args)
  {
    if (args == null)
      return "";
    int len = args.length;
    // A null array gives "", a wrong argument count gives "-", and otherwise the answer is "yes"
    // or "no".
    if (len != 1)
      return "-";
    String name = args[0];
    String pattern = createPOSPattern(name);
    if (pattern != null)
    {
      // Only names whose pattern is on the list need gazetteer confirmation; any other pattern is
      // accepted.
      if (filterOutPatterns.contains(pattern))
      {
        // The whole name, spaces included, is looked up, and a null result marks the name as not
        // reliable.
        AbstractDisjunctionOfGazetteerItems result = gazetteer.lookUp(name.toCharArray());
        if (result == null)
          return "no";
      }
    }

    return "yes";
  }

  @Override
  public String getName()
  {
    return "IsReliablePersonName";
  }
}
// class IsReliablePersonName extends FunctionalOperator
