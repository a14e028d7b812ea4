/*
 * Converts tab-separated entity lists into lexicon lines, with one output line for each accepted
 * base form or variant. main either opens one input and one output file from the arguments, or
 * reads each NEW_GAZ_ file of a fixed folder into one output, putting each file under a "# name"
 * header. fileConversion groups each line without a leading tab with the tab-led variant lines
 * that follow it, and maps its entity type. It passes each name to isElectable, which filters
 * names and removes duplicates through the shared processedEntries list, and then to lexiconWrite
 * or lookupWrite for formatting. The format field picks both the writer and the type mapping.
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

public class Convert
{

  /**
   * Computed once when the class loads, so every default output name made in one run carries the
   * same yyyyMMddHHmmss stamp.
   */
  private static String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
    .format(new Date());

  private static String fileNameTag = "_" + timeStamp;

  /**
   * Holds the names isElectable has already accepted; main creates a new list for each input file,
   * so duplicates are removed only within one file.
   */
  private static ArrayList<String> processedEntries ;
  
  /**
   * Selects the output: "lookup" writes tab-separated id and type lines with one-letter types,
   * "pattern_matcher_lexicon" writes "name | GTYPE>type" lines, and any other value writes
   * nothing.
   */
  private static String format = "pattern_matcher_lexicon";
  
  public static void main(String[] args)
  {

    String inputFile = null;
    String outputFile = null;
    
    BufferedReader in = null;
    BufferedWriter out = null;
  
    processedEntries = new ArrayList<String>();
     
    try
    {
      // With two arguments, the first is the input file and the second the output file, both read
      // or written as UTF-8.
      if (args.length >= 2){ // get I/O from command line
        inputFile = args[0];
        outputFile = args[1];
        out = new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
    
        in = new BufferedReader(new InputStreamReader(
          new FileInputStream(inputFile), "UTF-8"));
        fileConversion(in, out);
      }
      else{ // get outputfile name from command line + defined input filder
        // Otherwise the inputs come from this fixed folder, and the output is args[0] if given,
        // else a timestamped file in the same folder.
        String inputFolder = "D:\\workspace\\ExtractionModulesC\\extract-service\\src\\main\\resources\\named_entities\\pattern_matcher_lexicons\\fromBabelnet";
        if (args.length >= 1){
          outputFile = args[0];
        }
        else{
          outputFile = inputFolder + "\\babelnet_entities" + fileNameTag;
        }
        out = new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
        File path = new File(inputFolder);
        // listFiles gives no guaranteed order, so the order of sections in the merged output can
        // differ between systems.
        for (File f: path.listFiles()){
          if (f.isFile() && f.getName().startsWith("NEW_GAZ_")){
            System.out.println(f.getName());
            // The header line marks where each input file's section starts in the merged output.
            out.write("# " + f.getName() + "\n");
            processedEntries = new ArrayList<String>();
            in = new BufferedReader(new InputStreamReader(
              new FileInputStream(f), "UTF-8"));
            fileConversion(in, out);
            out.flush();
          }
        }
      }
      out.close();
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    } catch (IOException e)
    {
      e.printStackTrace();
    }
  }
/**
 * @param in
 * @param out
 */
  
  private static void fileConversion(BufferedReader in, BufferedWriter out
  ){
    // Counts base-form groups from 1 for each file; only the lookup format writes it.
    int id = 1;
    try{
      String baseForm = null;
      String newBaseForm = null;
        
      ArrayList<String> variants  = new ArrayList<String>();
      // The inner loop reads one line too far and keeps it in newBaseForm, so the outer loop must
      // also run when the reader is no longer ready but such a line is still waiting.
      while (newBaseForm != null || in.ready()) {
        if (newBaseForm == null){
          baseForm = in.readLine();  
        }
        else{
          // Clearing the waiting line makes the next round read a fresh line instead of reusing
          // this one.
          baseForm = newBaseForm;
          newBaseForm = null;
        }
        variants.clear();
        // Collects tab-led variant lines until the next line without a leading tab, which becomes
        // the next base form; empty lines are skipped.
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
        // A base line must be name, tab, type; with no tab, st[1] throws and the catch below ends
        // this file.
        String [] st = baseForm.split("\t");
        String base = st[0];
        String type = st[1];
        String subType = null;

        if (format.equals("lookup")){
          if (type.startsWith("ORG-")){
            type = "O";
          }
          else if (type.startsWith("PRO-")){
            type = "X";
          }
          else if (type.startsWith("LOC-")){
            type = "L";
          }
          else if (type.startsWith("EVT-")){
            type = "E";
          }
          else if (type.equals("PER")){
            type = "P";
          }
        }
        else if (format.equals("pattern_matcher_lexicon")){
          // Example: "Acme Corp<TAB>ORG-company" gives type "org" and subType "ORG-company"; "PER"
          // maps to "person" with no subtype, and any other type passes through unchanged.
          if (type.startsWith("ORG-")){
            subType = type;
            type = "org";
          }
          else if (type.startsWith("PRO-")){
            subType = type;
            type = "product";
          }
          else if (type.startsWith("LOC-")){
            subType = type;
            type = "location";
          }
          else if (type.startsWith("EVT-")){
            subType = type;
            type = "event";
          }
          else if (type.equals("PER")){
            type = "person";
          }
        }
        
        if (isElectable(base, type)){
          if (format.equals("lookup")){
            lookupWrite(out, base, id, type);
          }
          else if (format.equals("pattern_matcher_lexicon")){
            lexiconWrite(out, base, id, type, subType);  
          }
        }
        for (String s : variants){
          st = s.split("\\t");
          // Variant lines start with a tab, so st[0] is empty and the name is in st[1]; lines of
          // three fields or fewer are skipped, so "<TAB>Acme<TAB>en" is dropped.
          if (st.length <= 3){
            continue;
          }
          String var = st[1];
          // A variant equal to the base form is not written a second time.
          if (var.compareTo(base) == 0){
            continue;
          }
          if (isElectable(var, type)){
            if (format.equals("lookup")){
              lookupWrite(out, var, id, type);  
            }
            else if (format.equals("pattern_matcher_lexicon")){
              lexiconWrite(out, var, id, type, subType);  
            }
          }  
        }
        id++;
      }
      in.close();
    }
    catch (Exception e)
    {
      // Any failure only prints its message, and main then goes on with the next file.
      System.out.println(e.getMessage());
    }
    
  }

  /**
   * @param out
   * @param pattern
   * @param id
   * @param type
   * @param subType
   * @throws IOException
   */
  private static void lexiconWrite(BufferedWriter out, String pattern, int id, String type, String subType)
    throws IOException
  {
    // Example: ("Acme Corp", "org", "ORG-company") writes "Acme Corp | GTYPE>org |
    // GSUBTYPE>ORG-company"; this format does not write the id.
    out.write(pattern);
    out.write(" | GTYPE>" + type);
    if (subType != null){
      out.write(" | GSUBTYPE>" + subType);
      
    }
    out.newLine();
  }
  
  /**
   * @param out
   * @param pattern
   * @param id
   * @param type
   * @throws IOException
   */
  private static void lookupWrite(BufferedWriter out, String pattern, int id, String type)
      throws IOException
  {
    // Whitespace becomes '+', so "New York" with id 3 and type L writes
    // "3<TAB>L<TAB>u<TAB>New+York".
    pattern = pattern.replaceAll("\\s","+");
    out.write(Integer.toString(id));
    out.write("\t");
    out.write(type);
    out.write("\t");
    out.write("u");
    out.write("\t");
    out.write(pattern);
    out.newLine();
  }


  /**
   * @param s
   * @param type
   * @return
   */
  private static boolean isElectable(String s, String type)
  {
    // Person names skip the duplicate check, so the same person can be written for several groups;
    // names of other types are written once per file.
    if (!type.equals("P") && !type.equals("person"))
    {
      if (processedEntries.contains(s))
      {
        return false;
      }
    }
    
    // Only multi-word names without parentheses pass. A two-word name is also rejected if either
    // word is all lowercase, the first word is all digits, or the first word is one character:
    // "new York", "42 Street" and "J Smith" fail, while "New York" passes.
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
    // Persons are recorded here too, so a later non-person entry with the same string is rejected.
    processedEntries.add(s);
    return true;
  }

}
