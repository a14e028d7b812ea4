/*
 * For each string of the first input file, finds the closest different string of the second file
 * under a chosen distance metric and writes the pair to the output file. Setup follows one chain:
 * initialize loads the properties, messageAndExit stops on any missing or invalid setting, the
 * metric is created by class name and optionally configured, and both files are read with the
 * given encoding. At most one pair is written per first-file string, and none when no candidate is
 * below both the threshold and 1.
 */
package selritor.util.strings.distmetrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;

/** Loads two sets of strings from two input files, each string from each set
  * is compared with every other string from the other set, the best matching string from the second set
  * is written into the output file.
  */
 
  public class FindBestMatch {
  
   /** Creates instance of properties from the configuration file */
  
  private static Properties initialize(String fileName) {
	Properties props=new Properties();
	try {
 	   FileInputStream fis = new FileInputStream(fileName);	
	   props.load(fis);
	   fis.close();
	   return props;
    } catch (IOException e) {
        // Returns null instead of throwing, so main reports the unreadable file and exits.
        System.out.println("IO ERROR while reading "+fileName);
	return null;
    }
   }
 
/** A useful message display */

 private static void messageAndExit(String m) { 
        System.out.println(m);
        // Exits with status 0 for every message, including errors.
        System.exit(0);
  }
  
  public static void main(String args[]) {

    if (args.length != 1)
                messageAndExit("Usage: ConfigurationFile");

    Properties props=initialize(args[0]);

    if (props==null) messageAndExit("Properties in "+args[0]+" are invalid");

    String metric = props.getProperty("METRIC");
    String metricConfiguration = props.getProperty("METRICCONF");
    String inputFileName1 = props.getProperty("INPUTFILE1");
    String inputFileName2 = props.getProperty("INPUTFILE2");
    String encoding = props.getProperty("ENCODING");

    String outputFileName = props.getProperty("OUTPUTFILE");

    String minimumValueThreshold = props.getProperty("MINVAL");

    String[] input1, input2;
    // MINVAL defaults to 1, and candidates must be strictly below it.
    float minVal=1;

    if (metric == null) messageAndExit("METRIC attribute not specified");
    
    // Loads the class of that simple name from this package; an unknown or uninstantiable name
    // gives null.
    AbstractDistanceMetric currentMetric=AbstractDistanceMetric.getInstance(metric);

    if (currentMetric == null ) messageAndExit("Metric: "+metric+" is not supported");

     // Optional property

    boolean status=true;
    // Returns false for an odd token count, e.g. MINLEN:4|X.
    if (metricConfiguration != null) status = currentMetric.setProperties(metricConfiguration);
    if (!status) messageAndExit("METRICCONF has some invalid values");

     // Optional property

    if (metricConfiguration != null) {
          currentMetric.setProperties(metricConfiguration);
          currentMetric.setDescription(metric+"::"+metricConfiguration);
    }

    if (inputFileName1 == null) messageAndExit("MISSING PROPERTY INPUTFILE1");
    if (inputFileName2 == null) messageAndExit("MISSING PROPERTY INPUTFILE2");
    if (encoding == null) messageAndExit("MISSING PROPERTY ENCODING");
    if (outputFileName == null) messageAndExit("MISSING PROPERTY OUTPUTFILE");

    // Read both sets of strings

     try {
      input1=Files.FileToStringArray(inputFileName1,encoding);
     } catch (Exception e) { input1=null;}
    
    try {
      input2=Files.FileToStringArray(inputFileName2,encoding);
    } catch (Exception e) { input2=null;}
    
    // A read that throws and a read that returns null both end here with the same message.
    if (input1 == null) messageAndExit("Input file: "+inputFileName1+" could not be accessed.");
    if (input2 == null) messageAndExit("Input file: "+inputFileName2+" could not be accessed.");

    if (minimumValueThreshold != null) {

     try {
      minVal=Float.parseFloat(minimumValueThreshold);
     } catch (Exception e) { 
         messageAndExit("The value: "+minimumValueThreshold+" is not valid for the MINVAL attribute.");
     }
    }

    System.out.println("METRIC USED: "+currentMetric.getConfiguration());
    
    StringArrayList outputList= new StringArrayList();
   
   int len1=input1.length;
   int len2=input2.length;
    
   String current=null;
   String compareWith=null;

   // Main for loops...

   for (int i=0; i<len1; i++) {

      current=input1[i];

       // Starting at 1 means a candidate must also be below 1 to be chosen, even when MINVAL is
       // set higher.
       float valMin=1;
       // Placeholder only; it is read only when found is true, by which point it holds a real
       // candidate.
       String cMIN="*";
       boolean found=false;
       
       for (int j=0; j<len2; j++) {

        compareWith=input2[j];

       // Be sure to compare two different string values not occurrences

        if (current.compareTo(compareWith)==0) continue;

        // Equal strings were skipped just above, so a word present in both files is matched with
        // its nearest other word, not with itself.
        float metricVal=currentMetric.getDistance(current,compareWith);

       // Skip values that are not below the threshold
      
       if (metricVal >= minVal) continue; 
       else if (metricVal < valMin) {
              // The strict < keeps the first of tied candidates: with MINVAL 0.5 and distances
              // 0.4, 0.2, 0.2, the second string of the file is chosen.
              valMin=metricVal;
              cMIN=compareWith;
              found=true;
          } 
      }

      if (found) {
          // The longer string is written first, and on equal length the match comes first; e.g.
          // abc matched with abcd gives abcd, tab, abc.
          if (current.length() > cMIN.length()) outputList.add(current+"\t"+cMIN);
          else outputList.add(cMIN+"\t"+current);
      }
  }
  
   // Writes all collected pairs in one call, one line per first-file string that found a match.
   Files.StringArrayListToFile(outputFileName,outputList,encoding);
 }
}
