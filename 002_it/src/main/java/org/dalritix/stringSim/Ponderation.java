/*
 * Holds edit costs keyed "source|target", where "$" on one side stands for an empty string, so
 * "a|$" is deleting a and "$|e" is inserting e. A table comes from a tab-separated text file or
 * resource, which may switch into a "<>" dictionary section, or from a serialized map. Each loader
 * calls buildLookAt after a successful read; buildLookAt records, per pair of last characters, the
 * step shapes other than one-to-one. getLookAt then returns the steps to try for a character pair,
 * and the dist and cost methods return a stored cost or a fallback. Loading must finish before
 * these lookups, because only the loaders fill lookAt.
 */
package org.dalritix.stringSim;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Ponderation {

	/**
	 * Cost per "source|target" key; when several lines give the same key, the text loaders keep
	 * the smallest cost.
	 */
	public HashMap<String, Float> distC = new HashMap<String, Float>();
	/**
	 * Step shapes per "last source char|last target char"; each row holds a source length and a
	 * target length, taken from an alignment such as "3-2".
	 */
	public HashMap<String, int[][]> lookAt = new HashMap<String, int[][]>();
	/**
	 * Rows getLookAt uses when a pair has no rows of its own, as (source length, target length):
	 * one-to-one, (0,1) and (1,0).
	 */
	public int[][] defaultLookAt = new int[][] { { 1, 1 }, { 0, 1 }, { 1, 0 } };

	public int countComparisons = 0; // to log the complexity of distance
										// algorithm

	boolean allLowerCase = false;
	private int debug = 0;
	public int verbose = 0;
	private final Logger LOGGER = LogManager.getLogger(getClass());

	public Ponderation() {
	}

	/**
	 * A name ending in ".data" is read as a serialized map from the classpath; any other name goes
	 * to readFromTextFile, which picks file or resource by its prefix.
	 */
	public Ponderation(String ponderationFile) {
		if (!ponderationFile.endsWith(".data")) {
			readFromTextFile(ponderationFile);
		} else {
			readFromDataFile(ponderationFile);
		}
	}

	public void setDistance(String source, String target, float score) {
		// Stores the cost as given, without lowercasing, without the keep-the-smaller rule of the
		// text loaders and without rebuilding lookAt.
		distC.put(source + '|' + target, score);
	}

	public void saveToDataFile(String outputFileName) {
		try {
			// Serialize to a file
			FileOutputStream fout = new FileOutputStream(outputFileName);
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			// Only distC is written; the case flag survives through the
			// "#caseinsensitive|#caseinsensitive" entry the text loader stores, which
			// readFromDataFile looks for.
			oos.writeObject(distC);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveToTextFile(String outputFileName) {
		try {
			// Write one "key<TAB>distance" line per entry
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(outputFileName), "UTF8"));
			// Line order follows HashMap iteration, not the order in which entries were read.
			Object[] keys = distC.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				String k = (String) (keys[i]);
				Float v = (Float) distC.get((String) (keys[i]));
				out.write(keys[i] + "\t" + v + "\n");
			}
			out.close();
			System.out.println("Written matrix in '" + outputFileName
					+ "' Completed.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void readFromDataFile(String inputFileName) {
		if (verbose != 0)
			System.err.println("STS: read matrix from data file '"
					+ inputFileName + "'");
		try {
			if (verbose != 0)
				System.err.println("Ssim.Distance: Read from resource '"
						+ inputFileName + "'");
			// Looked up only on the classpath, never as a plain file path.
			InputStream fin = this.getClass().getResourceAsStream(inputFileName);
			ObjectInputStream ois = new ObjectInputStream(fin);
			distC = (HashMap<String, Float>) ois.readObject();
			// The text loader stores this marker for #CASEINSENSITIVE; here it becomes the flag
			// again and is removed, so it is never returned as a cost.
			if (distC.containsKey("#caseinsensitive|#caseinsensitive")) {
				allLowerCase = true;
				distC.remove("#caseinsensitive|#caseinsensitive");
			}
			if (verbose > 0)
				System.err.println("CASE=" + allLowerCase);
			ois.close();
			// Skipped if deserialization throws, leaving lookAt as it was.
			buildLookAt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (debug > 0)
			System.out.println("from " + inputFileName + "dists:"
					+ distC.toString());
	}

	/**
	 * Parses "key<TAB>cost" lines into distC and applies # directives where they appear, so a
	 * directive affects only later lines. Read errors are printed, not thrown, and the result is 1
	 * in every case.
	 */
	private int readFromInputStream(InputStream inputStream) {
		BufferedReader input = null;
		boolean bijective = false;
		float defaultDistance = 0;
		try {
			input = new BufferedReader(new InputStreamReader(inputStream,
					"UTF-8"));
			String line = null; /*
								 * not declared within while loop /* read file
								 * and store in the hashMap
								 */
			Pattern p = Pattern.compile("^([^\t]+)(?:\t(([+-]?[0-9]+)([.0-9E-]+)?))?.*");
			while ((line = input.readLine()) != null) {

				if (line.startsWith("#")) {
					if (line.startsWith("#CASEINSENSITIVE")) {
						allLowerCase = true;
						// The directive is rewritten into an ordinary entry, so it falls through
						// to the parser below and is stored, lowercased, as
						// "#caseinsensitive|#caseinsensitive" with cost 1.
						line = "#CASEINSENSITIVE|#CASEINSENSITIVE\t1";
					} else {
						// #BIJECTIVE and #DEFAULTDISTANCE= hold only for the lines after them in
						// this stream; any other # line is skipped as a comment.
						if (line.startsWith("#BIJECTIVE"))
							bijective = true;
						else if (line.startsWith("#DEFAULTDISTANCE="))
							defaultDistance = Float.parseFloat(line.substring("#DEFAULTDISTANCE="
									.length()));
						continue;
					}
				}
				Matcher m = p.matcher(line);
				// A "<>" line is left to the branch below, which reads the dictionary.
				if (m.matches() && !line.contains("<>")) {
					String s = m.group(1);
					// A line with no number takes the current default, which is 0 unless set, so
					// "ab" alone gives a|b at cost 0.
					Float d = (m.group(2) != null) ? new Float(m.group(2))
							: defaultDistance;
					// Without '|' only the first two characters count, so "abc\t1" becomes a|b; a
					// one-character field is reported and skipped.
					if (s.length() < 2) {
						System.err.println("ssim.Distance: line does not match:"
								+ line);
						continue;
					}
					String key = s.charAt(0) + "|" + s.charAt(1); /* default case when <char> <dist> is read */
					// With a '|' the whole field is the key and '_' stands for a space, so "a_b|c"
					// becomes "a b|c".
					if (s.contains("|")) {
						/* format <string><|><string> <dist> */
						key = s.replaceAll("_", " ");
					}
					// Only keys read after #CASEINSENSITIVE are lowercased.
					if (allLowerCase)
						key = key.toLowerCase();
					if (distC.containsKey(key) == false || d < distC.get(key)) {
						/*
						 * if previous one with higher weight, replace only if
						 * new weight is smaller
						 */
						distC.put(key, d);
					}
					if (bijective) {
						// Swaps the two sides, turning "sch|sh" into "sh|sch"; a key with an empty
						// side or more than one '|' stays as it is, and the same entry is compared
						// again.
						key = key.replaceAll("^([^\\|]+)\\|([^\\|]+)$",
								"$2|$1");
						if (distC.containsKey(key) == false || d < distC.get(key)) {
							/*
							 * if previous one with higher weight, replace only
							 * if new weight is smaller
							 */
							distC.put(key, d);
						}

					}
				} else {
					if (!line.isEmpty()) {
						// readDictFromInput consumes the rest of the stream, so this loop ends
						// once it returns.
						if (line.contains("<>")) {
							/* switch to reading a dictionary */
							readDictFromInput(input);
						}
						System.err.println("ssim.Distance: line does not match:"
								+ line);
					}
				}
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Runs even when reading stopped on an error, so lookAt reflects whatever was stored.
		buildLookAt();
		LOGGER.info(" Read from inputstream, case=" + allLowerCase
				+ " defaultDist=" + defaultDistance);
		return 1;

	}

	/**
	 * Reads "source <> target" lines until the stream ends, and stores each with this section's
	 * own default cost. That cost starts at 0 and changes only through a #DEFAULTDISTANCE= line
	 * inside the section. For "colour <> color" the key is "colour|color".
	 */
	private void readDictFromInput(BufferedReader input) throws IOException {
		String line = null; /*
							 * not declared within while loop /* read file and
							 * store in the hashMap
							 */
		boolean bijective = false;
		float defaultDistance = 0;
		Pattern p = Pattern.compile("^([^\t]+?) *<> *([^\t]+)");

		while ((line = input.readLine()) != null) {
			if (line.startsWith("#")) {
				if (line.startsWith("#CASEINSENSITIVE")) {
					allLowerCase = true;
					line = "#CASEINSENSITIVE <> #CASEINSENSITIVE\t1";
				} else {
					if (line.startsWith("#BIJECTIVE"))
						bijective = true;
					else if (line.startsWith("#DEFAULTDISTANCE="))
						defaultDistance = Float.parseFloat(line.substring("#DEFAULTDISTANCE="
								.length()));
					continue;
				}
			}

			Matcher m = p.matcher(line);
			if (m.matches()) {
				String src = m.group(1);
				String dst = m.group(2);
				String key = src + "|" + dst; /* format <string> <> <string> */
				if (allLowerCase)
					key = key.toLowerCase();
				if (distC.containsKey(key) == false
						|| defaultDistance < distC.get(key)) {
					/*
					 * if previous one with higher weight, replace only if new
					 * weight is smaller
					 */
					distC.put(key, defaultDistance);
				}
			} else {
				if (!line.isEmpty())
					System.err.println("ssim.Distance from dict: line does not match:"
							+ line);
			}
		}
	}

	/**
	 * read substitution/insertion table from file or resource file
	 */
	public int readFromTextFile(String textFileName) {

		InputStream inputStream = null;
		try {
			// A name starting with "./", "/" or a drive letter and colon such as "C:\x" is opened
			// as a file; anything else is a classpath resource.
			if (textFileName.startsWith("./") || textFileName.startsWith("/")
					|| textFileName.matches("^[a-zA-Z]\\:.*")) {
				LOGGER.info("Ssim.Distance: Read from file '" + textFileName
						+ "'");
				inputStream = new FileInputStream(textFileName);
			} else {
				System.err.println("Ssim.Distance: Read from resource '"
						+ textFileName + "'");
				inputStream = (this.getClass().getResourceAsStream(textFileName));
			}
			// The result is 0 only when an exception escapes the reading.
			return readFromInputStream(inputStream);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns (source length, target length) steps for this pair: the pair's own rows, or
	 * defaultLookAt if it has none, followed by the rows stored for inserting d ("$|d") and for
	 * deleting s ("s|$"). When only the pair's own rows exist, that same array from lookAt is
	 * returned. Example: no "a|b" rows plus four rows under "$|b" give 3 + 4 = 7 rows.
	 */
	public int[][] getLookAt(char sourceChar, char destChar) {
		char s = (allLowerCase ? Character.toLowerCase(sourceChar)
				: sourceChar);
		char d = (allLowerCase ? Character.toLowerCase(destChar) : destChar);
		String k = "" + s + "|" + d;

		int[][] tsd = null, ts = null, td = null;
		int ntsd = 0, nts = 0, ntd = 0;
		if (lookAt.containsKey(k)) {
			tsd = lookAt.get(k);
			ntsd = tsd.length;
		}

		if (lookAt.containsKey("$|" + d)) {
			ts = lookAt.get("$|" + d);
			nts = ts.length;
		}

		if (lookAt.containsKey("" + s + "|$")) {
			td = lookAt.get("" + s + "|$");
			ntd = td.length;
		}

		if ((ntsd > 0) && (nts == 0) && (ntd == 0)) {
			return tsd;
		} else {
			int[][] res = new int[(ntsd > 0 ? ntsd : defaultLookAt.length)
					+ nts + ntd][];
			int i = 0;
			if (ntsd > 0)
				for (int[] line : tsd)
					res[i++] = line;
			else
				for (int[] line : defaultLookAt)
					res[i++] = line;

			if (nts > 0)
				for (int[] line : ts)
					res[i++] = line;

			if (ntd > 0)
				for (int[] line : td)
					res[i++] = line;

			return res;
		}

	}

	private void buildLookAt() {

		HashMap<String, ArrayList<String>> la = new HashMap<String, ArrayList<String>>();
		// calculate alignments using last letter
		for (String k : distC.keySet()) {
			// Splits at the first '|', so each key needs one; "$" counts as length 0, making "a|$"
			// the alignment "1-0" and "$|e" the alignment "0-1".
			String cs = k.substring(0, k.indexOf("|"));
			String cd = k.substring(k.indexOf("|") + 1);
			int csl = cs.length(), cdl = cd.length();
			if (cs.equals("$"))
				csl = 0;
			if (cd.equals("$"))
				cdl = 0;
			String align = "" + csl + "-" + cdl;
			// One-to-one entries are skipped. The rest are grouped by the last characters of both
			// sides, so "sch|sh" adds "3-2" under "h|h" and "a|$" adds "1-0" under "a|$".
			if (!align.equals("1-1")) {
				String key = "" + cs.charAt(cs.length() - 1) + "|"
						+ cd.charAt(cd.length() - 1);
				if (la.containsKey(key)) {
					ArrayList<String> myAlignment = la.get(key);
					// Each shape is kept once per pair.
					if (!myAlignment.contains(align))
						myAlignment.add(align);
				} else {
					ArrayList<String> myAlignment = new ArrayList<String>();
					myAlignment.add(align);
					la.put(key, myAlignment);
				}
			}
		}
		// produce lookAt integer arrays from this
		for (String pair : la.keySet()) {
			String pairKey = pair;
			ArrayList<String> l = la.get(pairKey);
			// Three default rows in the order (1,1), (1,0), (0,1), then one row per shape found,
			// even when a shape equals a default row: "1-0" under "a|$" gives (1,1), (1,0), (0,1),
			// (1,0).
			int[][] lookAtArray = new int[l.size() + 3][2];
			int n = 0;
			// add default lookAtArray items
			lookAtArray[0][0] = 1; // X of (1,1)
			lookAtArray[0][1] = 1; // Y
			lookAtArray[1][0] = 1; // X of (1,0)
			lookAtArray[1][1] = 0; // Y
			lookAtArray[2][0] = 0; // X of (0,1)
			lookAtArray[2][1] = 1; // Y
			n = 3;
			// add lookAtArray items found in input
			for (int i = 0; i < l.size(); i++) {
				String[] ali = new String[2];
				String alignment = l.get(i);
				int g = alignment.indexOf("-");
				if (g >= 0) {
					ali[0] = alignment.substring(0, g);
					ali[1] = alignment.substring(g + 1);
					lookAtArray[n][0] = Integer.parseInt(ali[0]);
					lookAtArray[n][1] = Integer.parseInt(ali[1]);
					n++;
				}
			}
			// lookAt is added to and never cleared, so pairs not seen in this pass keep any
			// earlier rows.
			lookAt.put(pair, lookAtArray);
		}
	}

	/*
	 * @return distance between two chars
	 */
	public float distTwoChars(char sc, char dc) {
		// An unknown pair costs 1; with the case flag set, "A|B" is looked up as "a|b".
		String key = "" + sc + "|" + dc;
		if (allLowerCase)
			key = key.toLowerCase();
		if (distC.containsKey(key))
			return distC.get(key);
		else
			return 1;
	}

	public float Max(float a, float b) {
		if (b > a)
			return b;
		else
			return a;
	}

	/*
	 * @return distance between two strings or list of atoms
	 */
	public float distTwoStrings(String sc, String dc) {
		// Only calls here are counted; distTwoChars and costDelete do not add to it.
		countComparisons++;
		String key = sc + "|" + dc;
		if (allLowerCase)
			key = key.toLowerCase();
		// An unknown pair falls back to the longer length, so "abc" against "de" costs 3.
		if (distC.containsKey(key))
			return distC.get(key);
		else
			return Max(sc.length(), dc.length());
	}

	/*
	 * @return cost of deleting this character
	 */
	public float costDelete(char c) {
		// Looks up the deletion entry "c|$"; without one the cost is 1.
		String key = "" + c + "|$";
		if (allLowerCase)
			key = key.toLowerCase();

		if (distC.containsKey(key)) {
			System.out.println("cost delete'" + c + "'=" + distC.get(key).floatValue());
			return (distC.get(key));
		} else
			return (1);
	}

}
