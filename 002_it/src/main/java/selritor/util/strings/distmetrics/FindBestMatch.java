/*
 * Reads a properties file named by the single argument, builds the distance metric it names, then
 * for each line of the first input file finds the closest different line of the second and writes
 * qualifying pairs, tab-separated, to the output file. Configuration errors and unreadable files
 * end the run through messageAndExit before any comparison starts, so the matching loop can assume
 * every required property and both arrays are non-null. Each lookup is a full scan of the second
 * file, so a run makes up to len1 times len2 distance calls.
 */
package selritor.util.strings.distmetrics;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;

/**
 * For each entry in INPUT1 this program finds the most similar entry in INPUT2.
 * A pair of similar enough names, according to the value of MINVAL, is saved
 * in the OUTPUT file.
 * 
 */

public class FindBestMatch {

	/**
	 * Returns null instead of throwing when the file cannot be opened or parsed, which main turns
	 * into an exit message.
	 */
	private static Properties initialize(String FileName) {

		Properties props = new Properties();
		try {
			FileInputStream FIS = new FileInputStream(FileName);
			props.load(FIS);
			FIS.close();
		} catch (IOException e) {
			System.out.println("IO ERROR while reading " + FileName);
			return null;
		}
		return props;

	}

	/**
	 * Prints the message and stops the JVM with status 0, so callers rely on it never returning;
	 * failures are reported only on standard output.
	 */
	private static void messageAndExit(String m) {
		System.out.println(m);
		System.exit(0);
	}

	public static void main(String[] args) {

		if (args.length != 1) {
			messageAndExit("Usage: ConfigurationFile");
		}

		Properties props = initialize(args[0]);
		if (props == null) {
			messageAndExit("Properties in " + args[0] + " are invalid");
		}

		String metric = props.getProperty("METRIC");
		String metricConfiguration = props.getProperty("METRICCONF");
		String inputFileName1 = props.getProperty("INPUTFILE1");
		String inputFileName2 = props.getProperty("INPUTFILE2");
		String encoding = props.getProperty("ENCODING");
		String outputFileName = props.getProperty("OUTPUTFILE");
		String minimumValueThreshold = props.getProperty("MINVAL");

		if (metric == null) {
			messageAndExit("METRIC attribute not specified");
		}

		AbstractDistanceMetric currentMetric = AbstractDistanceMetric
				.getInstance(metric);
		if (currentMetric == null) {
			messageAndExit("Metric: " + metric + " is not supported");
		}

		// status stays true when METRICCONF is absent, so a metric with no configuration is
		// accepted with its defaults.
		boolean status = true;
		if (metricConfiguration != null) {
			status = currentMetric.setProperties(metricConfiguration);
		}

		if (!status) {
			messageAndExit("METRICCONF has some invalid values");
		}

		// When configured, the description records the metric name and its raw configuration
		// string, joined by two colons.
		if (metricConfiguration != null) {
			currentMetric.setProperties(metricConfiguration);
			currentMetric.setDescription(metric + "::"+metricConfiguration);
		}

		if (inputFileName1 == null) {
			messageAndExit("MISSING PROPERTY INPUTFILE1");
		}

		if (inputFileName2 == null) {
			messageAndExit("MISSING PROPERTY INPUTFILE2");
		}

		if (encoding == null) {
			messageAndExit("MISSING PROPERTY ENCODING");
		}

		if (outputFileName == null) {
			messageAndExit("MISSING PROPERTY OUTPUTFILE");
		}

		String[] input1;
		try {
			input1 = Files.FileToStringArray(inputFileName1, encoding);
		} catch (Exception e) {
			input1 = null;
		}

		String[] input2;
		try {
			input2 = Files.FileToStringArray(inputFileName2, encoding);
		} catch (Exception e) {
			input2 = null;
		}

		if (input1 == null) {
			messageAndExit("Input file: " + inputFileName1
					+ " could not be accessed.");
		}

		if (input2 == null) {
			messageAndExit("Input file: " + inputFileName2
					+ " could not be accessed.");
		}

		// Without MINVAL the threshold is 1.0, so any pair with a distance below 1.0 can match.
		float minVal = 1.0f;

		if (minimumValueThreshold != null) {
			try {
				minVal = Float.parseFloat(minimumValueThreshold);
			} catch (Exception e) {
				messageAndExit("The value: " + minimumValueThreshold
						+ " is not valid for the MINVAL attribute.");
			}
		}

		System.out.println("METRIC USED: " + currentMetric.getConfiguration());
		StringArrayList outputList = new StringArrayList();
		int len1 = input1.length;
		int len2 = input2.length;

		String current = null;
		String compareWith = null;

		for (int i = 0; i < len1; i++) {
			
			current = input1[i];
			// valMin starts at 1.0, so a candidate must be strictly under both 1.0 and minVal;
			// cMIN is only written out when found becomes true.
			float valMin = 1.0f;
			String cMIN = "*";
			boolean found = false;

			for (int j = 0; j < len2; j++) {
				compareWith = input2[j];
				// Entries equal to the current one are skipped, so an entry present in both files
				// never matches itself.
				if (current.compareTo(compareWith) != 0) {
					float metricVal = currentMetric.getDistance(current,
							compareWith);
					// Only a strictly smaller distance replaces the best so far, so on ties the
					// earlier INPUT2 line wins. Example with MINVAL 0.2: candidates at 0.15 and
					// 0.1 leave the 0.1 one, while a lone 0.25 finds nothing.
					if (!(metricVal >= minVal)) {
						if (metricVal < valMin) {
							valMin = metricVal;
							cMIN = compareWith;
							found = true;
						}
					}
				}
			}

			if (found) {
				// The longer string goes in the first column; with equal lengths the INPUT2 entry
				// comes first.
				if ((current.length() > cMIN.length())) {
					outputList.add(current + "\t" + cMIN);
				} else {
					outputList.add(cMIN + "\t"+current);
				}
			}

		}

		Files.StringArrayListToFile(outputFileName, outputList, encoding);

	}
}
