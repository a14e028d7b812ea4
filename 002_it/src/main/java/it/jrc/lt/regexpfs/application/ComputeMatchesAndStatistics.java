/*
 * Runs a grammar interpreter, configured from a properties file, over every file in a directory
 * and counts how often each matched text occurs for each match type. Before counting, runs of
 * whitespace in the text are reduced to single spaces. main fills a map from type name to a map of
 * text to count while it walks files, disjunctions and feature structures. It then hands each
 * inner map to returnStats, which turns it into sorted "text count" lines. Each list is written to
 * its own file. The first argument is the configuration path and the second is the output prefix.
 */
package it.jrc.lt.regexpfs.application;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureDisjunction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import selritor.util.arraylist.StringArrayList;
import selritor.util.functions.Files;

public class ComputeMatchesAndStatistics {


	/**
	 * Returns null for a null map and an empty list for an empty one; otherwise each entry becomes
	 * a MatchStatistic, ordered by MatchStatisticComparator and rendered through its toString.
	 */
	public static StringArrayList returnStats(HashMap<String,Integer> myStats) {
		if ( myStats == null ) {
			return null;
		}
		Set<String> myKeys = myStats.keySet();
		MatchStatistic[] stats = new MatchStatistic[myKeys.size()];
		int count = 0;
		for(String key : myKeys ){
			stats[count++] = new MatchStatistic(key,myStats.get(key).intValue());
		}
					
		// Arrays of zero or one element have nothing to reorder, so the sort is skipped.
		if ( stats.length > 1 ) {
			Arrays.sort(stats,0,stats.length,MatchStatisticComparator.getInstance());
		}

		int len = stats.length;

		StringArrayList myList = new StringArrayList(len);
		for ( int i = 0; i < len; i++  ) {
			myList.add(stats[i].toString());
		}			
		
		return myList;

	}

	public static void main(String[] args) {

		HashMap<String,HashMap<String,Integer>> stats = new HashMap<String,HashMap<String,Integer>>(); 
		
		// Fewer than two arguments throw ArrayIndexOutOfBoundsException here.
		String configurationFile = args[0];
		String statsFile = args[1];
		
		GrammarInterpreter gInterpreter = new GrammarInterpreter();
		Properties confProperties = gInterpreter.readProperties(configurationFile);
		// Input is processed only when launch accepts the properties; otherwise a message is
		// printed and the JVM exits with status 0.
		if ( gInterpreter.launch(confProperties) )
		{
			String InputFileDirectory = confProperties.getProperty("InputFileDirectory",null);
			// The same encoding, by default UTF-8, is used for reading every input and writing
			// every statistics file.
			String CharacterSet = confProperties.getProperty("CharacterSet","UTF-8");
			ArrayList<File> myFiles = new ArrayList<File>();
			boolean status = Files.readFileNamesFromDirectory(InputFileDirectory,myFiles);
			if ( !status ) {
				System.out.println("Problem encountered while accessing the directory" + InputFileDirectory);
				System.exit(0);
			}
			int len = myFiles.size();
			for ( int i = 0; i < len; i++ ) {
				File f = (File)myFiles.get(i);
				String myInput = null;
				try {
					myInput = Files.FileToString(f.getAbsolutePath(),CharacterSet);
				}
				catch ( Exception e ) {
					System.out.println("Problems while reading/accessing file: " + f.getAbsolutePath());
					// An unreadable file is reported and skipped, but its index i is still
					// consumed, so the printed numbering can have gaps.
					continue;
				}
				System.out.println("Processing file: " + i + ": " + f.getAbsolutePath());
				InputFSDArrayList result = gInterpreter.applyOnText(myInput.toCharArray());
				if ( result != null ) {
					int numDisj = result.size();
					for ( int k = 0; k < numDisj; k++ ) {
						InputFeatureStructureDisjunction currentDisj = result.get(k);
						int sizeDisj = currentDisj.getLen();
						for ( int j = 0; j < sizeDisj; j++ ) {
							InputFeatureStructure currentFs = currentDisj.getFeatureStructure(j);
							int start = currentFs.getStart();
							int end = currentFs.getEnd();
							// The end offset is inclusive, hence end+1; splitting on space, tab,
							// CR and LF and rejoining with single spaces makes "New\n  York" count
							// as "New York " (with a trailing space), the same key as "New York".
							StringTokenizer sT = new StringTokenizer(myInput.substring(start,end+1)," \t\n\r");
							StringBuffer content = new StringBuffer();
						
							while ( sT.hasMoreTokens() ) {
								content.append(sT.nextToken());
								content.append(" ");
							}
							String cont = content.toString();
							String typeName = gInterpreter.getTypeName(currentFs.getType());
							
							// The per-type map is created on the first match of that type, so only
							// types that actually matched get an entry.
							HashMap<String,Integer> statsMap = stats.get(typeName);
							if ( statsMap == null ) {
								HashMap<String,Integer> newMap = new HashMap<String,Integer>();
								stats.put(typeName, newMap);
								statsMap = newMap;
							}
							// The first occurrence stores 1 and each repeat adds one.
							Integer num = statsMap.get(cont);
							if ( num != null ) {
								statsMap.put(cont,num+1);
							}
							else {
								statsMap.put(cont,new Integer(1));
							}
						}
					}
				}
			}
			Set<String> myTypes = stats.keySet();
			for(String myType : myTypes ){
				StringArrayList resultsForFile = returnStats(stats.get(myType));				
				// One file per matched type, named prefix_type.txt; with prefix "out" and type
				// "PERSON" this gives "out_PERSON.txt".
				Files.StringArrayListToFile(statsFile + "_" + myType + ".txt",resultsForFile,CharacterSet);
			}
		}
		else {
			System.out.println("Problem while launching grammar Interpreter from file: " + configurationFile );
			System.exit(0);
		}
	}

}
