/*
 * Reads a properties file that names a distance metric, its optional configuration, two input
 * files, an encoding, an output file and an optional threshold, then compares every string of the
 * first file with every string of the second. main loads the settings through initialize, creates
 * the metric by simple class name through AbstractDistanceMetric.getInstance, and reads both files
 * with Files.FileToStringArray. It collects each pair whose distance is at most MINVAL, in
 * first-file order and then second-file order, and writes all lines to the output file in one call
 * at the end.
 */
package selritor.util.strings.distmetrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;

/**
 * <p>For each input string from the first file the distance metric is applied to all strings from the second file
 * The computed output is written into the specified output file.
 * <p>The application works with configuration files with properties such as METRIC, METRICCONF, INPUTFILE1, INPUTFILE2, ENCODING, OUTPUTFILE, MINVAL</p>
 */
 
  public class ApplyDistanceMetrics {
  
   /** Creates instance of properties from the configuration file */
  
  private static Properties initialize(String fileName) {
	Properties props=new Properties();
	// Returns null rather than throwing when the file cannot be opened or read, so main can report
	// it and stop.
	try {
 	   FileInputStream fis = new FileInputStream(fileName);	
	   props.load(fis);
	   fis.close();
	   return props;
    } catch (IOException e) {
        System.out.println("IO ERROR while reading "+fileName);
	return null;
    }
   }
 
/** A useful message display */

 private static void messageAndExit(String m) { 
        System.out.println(m);
        // Exits with status 0 even for errors, so a calling script cannot tell failure from
        // success by the exit code.
        System.exit(0);
  }
  
  public static void main(String args[]) {
        
    // Each check below relies on messageAndExit never returning, because later lines assume the
    // checked value is non-null.
    if (args.length != 1)
                messageAndExit("Usage: applyDistanceMetric ConfigurationFile");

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
    // The default threshold of 1 keeps every pair whose distance is at most 1.
    float minVal=1;

    if (metric == null) messageAndExit("METRIC attribute not specified");
    
    // The name must be a simple class name in this package, e.g. METRIC=Jaro loads
    // selritor.util.strings.distmetrics.Jaro; an unknown name yields null.
    AbstractDistanceMetric currentMetric=AbstractDistanceMetric.getInstance(metric);

    if (currentMetric == null ) messageAndExit("Metric: "+metric+" is not supported");

     // Optional property

    boolean status=true;
    // The string form returns false for an odd number of tokens, e.g. MINLEN:4|X fails because X
    // has no value.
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
    
    // A read that throws and a read that returns null are reported the same way.
    if (input1 == null) messageAndExit("Input file: "+inputFileName1+" could not be accessed.");
    if (input2 == null) messageAndExit("Input file: "+inputFileName2+" could not be accessed.");

    if (minimumValueThreshold != null) {

     try {
      minVal=Float.parseFloat(minimumValueThreshold);
     } catch (Exception e) { 
         messageAndExit("The value: "+minimumValueThreshold+" is not valid for the MINVAL attribute.");
     }
    }

    // Prints the metric's own view of its settings, e.g. CommonZones reports its MINLEN.
    System.out.println("METRIC USED: "+currentMetric.getConfiguration());
    
    StringArrayList outputList= new StringArrayList();
   
   int len1=input1.length;
   int len2=input2.length;
    
   String current=null;
   String compareWith=null;

   // Main for loops...

   for (int i=0; i<len1; i++) {

      current=input1[i];

      for (int j=0; j<len2; j++) {

      compareWith=input2[j];
      float metricVal=currentMetric.getDistance(current,compareWith);
   // The threshold is inclusive: with MINVAL 0.3, distances 0.25 and 0.3 are kept as tab-separated
   // lines such as a, b, 0.3, while 0.35 is dropped.
   if (metricVal <= minVal)
    outputList.add(current+"\t"+compareWith+"\t"+metricVal);
      }
    }
  
   // All lines are held in memory until this single write, so in the worst case the output grows
   // with len1*len2.
   Files.StringArrayListToFile(outputFileName,outputList,encoding);
 }
}
