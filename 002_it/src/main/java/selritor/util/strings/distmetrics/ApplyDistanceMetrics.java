/*
 * Reads a properties file that names a distance metric, its optional configuration, two word
 * lists, their encoding and an output file, then compares every line of the first list with every
 * line of the second and writes the pairs whose distance does not exceed a threshold. The metric
 * class is found by name through AbstractDistanceMetric.getInstance and configured from
 * METRICCONF. Each kept pair is collected in a StringArrayList, which is written with the same
 * encoding as the inputs.
 */
package selritor.util.strings.distmetrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;

public class ApplyDistanceMetrics {

    /**
     * Returns null instead of throwing on any read error, so main checks for null and stops.
     */
    private static Properties initialize(String FileName){
	Properties props = new Properties();
	try{
	    FileInputStream FIS = new FileInputStream(FileName);
	    props.load(FIS);
	    FIS.close();
        }catch(IOException e){System.out.println("IO ERROR while reading " + FileName);return(null);}
	return(props);
    }

    /**
     * Prints the message and ends the JVM with status 0; each check in main relies on this call
     * not returning.
     */
    private static void messageAndExit(String m){
	System.out.println(m);
	System.exit(0);
    }

    public static void main(String[] args){

	if(args.length != 1)
	    messageAndExit("Usage: applyDistanceMetric ConfigurationFile");

	Properties props = initialize(args[0]);
	if(props == null)
	    messageAndExit("Properties in " + args[0] + " are invalid");

        String metric = props.getProperty("METRIC");
	String metricConfiguration = props.getProperty("METRICCONF");
	String inputFileName1 = props.getProperty("INPUTFILE1");
	String inputFileName2 = props.getProperty("INPUTFILE2");
	String encoding = props.getProperty("ENCODING");
	String outputFileName = props.getProperty("OUTPUTFILE");
	String minimumValueThreshold = props.getProperty("MINVAL");

	if(metric == null)
	    messageAndExit("METRIC attribute not specified");
	// METRIC must be a simple class name in the selritor.util.strings.distmetrics package, e.g.
	// BagDistance; an unknown name yields null.
	AbstractDistanceMetric currentMetric = AbstractDistanceMetric.getInstance(metric);
	if(currentMetric == null)
	    messageAndExit("Metric: " + metric + " is not supported");

	boolean status = true;
	if( metricConfiguration != null)
	    status = currentMetric.setProperties(metricConfiguration);
	if(!status)
	    messageAndExit("METRICCONF has some invalid values");

	if( metricConfiguration != null){
	    currentMetric.setProperties(metricConfiguration);
	    currentMetric.setDescription(metric + "::" + metricConfiguration);
	}

	if(inputFileName1 == null)
	    messageAndExit("MISSING PROPERTY INPUTFILE1");
	if(inputFileName2 == null)
	    messageAndExit("MISSING PROPERTY INPUTFILE2");

	if(encoding == null)
	    messageAndExit("MISSING PROPERTY ENCODING");

        String input1[];
        try{
            input1 = Files.FileToStringArray(inputFileName1, encoding);
        }catch(Exception e){input1 = null;}

        String input2[];
        try{
            input2 = Files.FileToStringArray(inputFileName2, encoding);
        }catch(Exception e){input2 = null;}

	if(input1 == null)
	    messageAndExit("Input file: " + inputFileName1 + " could not be accessed.");
	if(input2 == null)
	    messageAndExit("Input file: " + inputFileName2 + " could not be accessed.");

	// A pair is kept when its distance is at most minVal. With the default 1.0 and BagDistance,
	// whose results lie between 0 and 1, every pair passes; MINVAL 0.2 keeps a pair at 0.15 and
	// drops one at 0.3.
	float minVal = 1.0F;
	if(minimumValueThreshold != null){
	    try{
		minVal = Float.parseFloat(minimumValueThreshold);
	    }catch(Exception e){
		messageAndExit("The value: " + minimumValueThreshold + " is not valid for the MINVAL attribute.");
	    }
	}

	// GOT INPUT FILES AND ENCODING; APPLYING METRIC TO THE DATA ...
	System.out.println("METRIC USED: " + currentMetric.getConfiguration());
	StringArrayList outputList = new StringArrayList();
	int len1 = input1.length;
	int len2 = input2.length;
	String current = null, compareWith = null;
	// The loops make len1 * len2 getDistance calls; each kept pair is written as the first word, a
	// tab, the second word, a tab and the distance.
	for(int i = 0; i < len1; i++){
	    current = input1[i];
	    for(int j = 0; j < len2; j++){
		compareWith = input2[j];
		float metricVal = currentMetric.getDistance(current, compareWith);
		if(metricVal <= minVal)
		    outputList.add(current + "\t" + compareWith + "\t" + metricVal);
	    }
	}
	Files.StringArrayListToFile(outputFileName, outputList, encoding);
    }
}
