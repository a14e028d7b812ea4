/*
 * Builds per-language seed lists from tab-separated entity files. main either takes one input file
 * and an output folder from the arguments, or reads each NEW_GAZ_ file of a fixed folder into a
 * fixed output folder. fileConversion adds every variant name that passes isElectable to the
 * shared processedEntries map, keyed by language plus the current fileName. seedListFileCreation
 * then writes one UTF-8 file for each key. main creates the map once and never clears it, so each
 * later write pass also rewrites the files of earlier inputs.
 */
package it.jrc.extract.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class SeedListCreation
{

  private static String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
    .format(new Date());

  /**
   * It is empty, so the output keys use the bare input file name.
   */
  private static String fileNameTag = "";
  
  private static String fileName;
  
  /**
   * Each key is a language code, an underscore and the input name without extension; each set
   * holds "variant<TAB>language count" lines, so any pair is kept once.
   */
  private static HashMap <String, HashSet<String>> processedEntries;
  
  private static String outputRep = null;
  
  public static void main(String[] args)
  {

    String inputFile = null;
    
    BufferedReader in = null;
    BufferedWriter out = null;
  
    processedEntries = new HashMap<String, HashSet<String>>();
    
    try
    {
      if (args.length >= 2){ // get I/O from command line
        inputFile = args[0];
        outputRep = args[1];
        // replaceFirst drops everything from the first dot on, so "NEW_GAZ_x.tsv" becomes
        // "NEW_GAZ_x" and "a.b.txt" becomes "a".
        fileName = new File(inputFile).getName().replaceFirst("\\..+$", "") + fileNameTag;
        in = new BufferedReader(new InputStreamReader(
                new FileInputStream(inputFile), "UTF-8"));
        fileConversion(in);
        seedListFileCreation();
      }
      else{ // get outputfile name from command line + defined input filder
        String inputFolder = "D:\\workspace\\ExtractionModulesC\\extract-service\\src\\main\\resources\\named_entities\\pattern_matcher_lexicons\\fromBabelnet";
        outputRep = "Z:\\NE-Classification\\seedLists_with_lang_freq";
        File path = new File(inputFolder);
        for (File f: path.listFiles()){
          if (f.isFile() && f.getName().startsWith("NEW_GAZ_")){
            System.out.println(f.getName());
            fileName = f.getName().replaceFirst("\\..+$", "") + fileNameTag;
            in = new BufferedReader(new InputStreamReader(
              new FileInputStream(f), "UTF-8"));
            fileConversion(in);
            seedListFileCreation();
          }
        }
      }
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    } 
  }

  /**
   * Writes one file per key of the processed entries into the output folder.
   */
  private static void seedListFileCreation()
  {
    for (String key : processedEntries.keySet())
    {
      try
      {
        // Example: key "en_NEW_GAZ_x" is written to outputRep/en_NEW_GAZ_x.txt, replacing any
        // existing file; lines follow HashSet iteration order, which is not fixed.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputRep + File.separator + key + ".txt"), "UTF-8"));
      
        for (String variant : processedEntries.get(key))
        {
          out.write(variant + "\n");
        }
        out.close();
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * @param in
   */
  
  private static void fileConversion(BufferedReader in)
  {
    int id = 1;
    try{
      String baseForm = null;
      String newBaseForm = null;
        
      ArrayList<String> variants  = new ArrayList<String>();
      // The loop runs only while the reader is ready, so a base line held in newBaseForm when the
      // stream ends starts no further group.
      while (in.ready()) {
        if (newBaseForm == null){
          baseForm = in.readLine();  
        }
        else{
          // newBaseForm is not cleared here; it changes only when the inner loop finds the next
          // line without a leading tab.
          baseForm = newBaseForm;
        }
        variants.clear();
        while (in.ready()) {
          String line = in.readLine();
          if (line == null || line.isEmpty()){ // end of stream or empty line
            continue;
          }
          if (line.charAt(0) != '\t') {
            newBaseForm = line;
            break;
          }
          variants.add(line);
        }
        String [] st = baseForm.split("\t");
        String base = st[0];
        String type = st[1];
        
        for (String s : variants){
          // A variant line is "<TAB>name<TAB>lang1<TAB>lang2...", so st[1] is the name and the
          // fields from index 2 on are languages; "<TAB>New York<TAB>en<TAB>fr" gives nbLang 2 and
          // adds "New York<TAB>2" under both the en_ and the fr_ key.
          st = s.split("\\t");
          String var = st[1];
          int nbLang = st.length - 2;
          if (isElectable(var, type))
          {
            for (int i =2; i < st.length; i++)
            {
              String lang = st[i];
              if (!processedEntries.containsKey(lang + "_" + fileName))
              {
                processedEntries.put(lang + "_" + fileName, new HashSet<String>());
              }
              processedEntries.get(lang + "_" + fileName).add(var + "\t" + nbLang);
            }
          }  
        }
        id++;
      }
      in.close();
    }
    catch (Exception e)
    {
      // Any failure only prints its message; entries gathered before it stay in the map and are
      // still written.
      System.out.println(e.getMessage());
    }
    
  }

  /**
   * @param s
   * @param type
   * @return
   */
  private static boolean isElectable(String s, String type)
  {
    
    // Same name filter as the one in Convert, but without a duplicate check: multi-word names
    // without parentheses pass, and a two-word name also needs neither word all lowercase and a
    // first word that is not all digits and is longer than one character.
    if (s.contains("(") || s.contains(")"))
    {
      return false;
    }
    String[] tokens = s.split("\\s");

    if (tokens.length == 1)
    {
      return false;
    }
    if (tokens.length == 2)
    {
      if (tokens[0].equals(tokens[0].toLowerCase())
        || tokens[1].equals(tokens[1].toLowerCase()))
      {
        return false;
      }
      if (tokens[0].matches("\\d+"))
      {
        return false;
      }
      if (tokens[0].length() == 1)
      {
        return false;
      }
      
    }
    return true;
  }

}
