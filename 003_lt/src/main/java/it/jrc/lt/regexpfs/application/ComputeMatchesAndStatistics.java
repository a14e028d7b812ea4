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

/**A class applying a REEFS grammar to a document collection and
 * computing the frequencies of  n types of extraction output.
 * 
 */

public class ComputeMatchesAndStatistics {

	/***
	 * Converts a statistics into a string array list.
	 * @param myStats A hash table containing frequency information on strings.
	 * @return A string array list containing frequency information on strings.
	 */
	
	public static StringArrayList returnStats(HashMap<String,Integer> myStats) {
		
		// A null map yields null rather than an empty list, so callers writing the result must
		// accept null.
		if(myStats==null){return null;}
		
		Set<String> myKeys = myStats.keySet();
		MatchStatistic[] stats = new MatchStatistic[myKeys.size()];
		int count = 0;
		for(String key: myKeys){
			stats[count++]=new MatchStatistic(key, myStats.get(key));
		}
		
		
		// Sorting puts the highest frequency first, with ties ordered alphabetically; for example
		// counts 3, 5 and 5 give the two fives first, sorted by name.
		if(stats.length>1){
			Arrays.sort(stats, 0, stats.length, MatchStatisticComparator.getInstance());
		}
		
		
		
		int len = stats.length;
		StringArrayList myList = new StringArrayList(len);
		for(int i=0; i<len; i++){
			myList.add(stats[i].toString());
			
		}
		
		return myList;	
		
		
		
	}
	
	/** A method automating the creation of instances of the {@link GrammarInterpreter} 
	 *  class and determining frequencies of identical pieces of text extracted
	 *  with the grammar interpreter.
	 *  @param args Contains the path to a configuration file describing the setting with which the grammar interpreter shall be used,
	 *  and the path prefix of the files under which frequency analysis of matches will be stored.*/
	
	public static void main(String[] args){
		
		//This is needed to compute the statistics for individual categories
		HashMap<String,HashMap<String,Integer>> stats = new HashMap<String,HashMap<String,Integer>>();
		
		String configurationFile = args[0];
		
		String statsFile = args[1];
		
	        GrammarInterpreter gInterpreter = new GrammarInterpreter();
	        Properties confProperties = gInterpreter.readProperties(configurationFile);

	        
		

		if(gInterpreter.launch(confProperties)){
			
			
			String InputFileDirectory = 
				confProperties.getProperty("InputFileDirectory", null);
			String CharacterSet = 
				confProperties.getProperty("CharacterSet", "UTF-8");
			
			
			
			
						
			
			ArrayList<File> myFiles = new ArrayList<File>();
			// On a directory read failure the program exits with status 0, so callers cannot tell
			// it apart from success by exit code.
			boolean status = Files.readFileNamesFromDirectory(InputFileDirectory, myFiles);
			if(!status){
				System.out.println("Problem encountered while accessing the directory"+InputFileDirectory);
				System.exit(0);
			}
			
			// Process the input documents...
			int len = myFiles.size();
			for(int i = 0; i<len; i++){
				File f = (File)myFiles.get(i);
				
				
				String myInput = null; 
				
					
					// A file that cannot be read is reported and skipped; processing continues
					// with the next file.
					try {
						myInput = Files.FileToString(f.getAbsolutePath(), CharacterSet);
					} catch (Exception e){
						System.out.println("Problems while reading/accessing file: "+f.getAbsolutePath());
						continue;
					}
					
					
			
				
					
				
				System.out.println("Processing file: "+i+": "+f.getAbsolutePath());
				
	
				InputFSDArrayList result = gInterpreter.applyOnText(myInput.toCharArray());
				
				if(result!=null){
					
					int numDisj = result.size();
					for(int k=0; k<numDisj; k++){
						
						InputFeatureStructureDisjunction currentDisj = result.get(k);
						int sizeDisj = currentDisj.getLen();
						
						for(int j=0; j<sizeDisj; j++){
							
							//Get current feature structure
						    InputFeatureStructure currentFs =  currentDisj.getFeatureStructure(j);
							int start = currentFs.getStart();
							int end = currentFs.getEnd();

							
							
							// The slice runs from start to end inclusive, so end is the index of
							// the last matched character. Splitting on whitespace and rejoining
							// with single spaces makes "a\n  b" and "a b" count as the same match;
							// every key therefore ends with one trailing space.
							StringTokenizer sT = new StringTokenizer(myInput.substring(start, end+1), " \t\n\r");
							StringBuffer content = new StringBuffer();
							while(sT.hasMoreTokens()){
								content.append(sT.nextToken());
								content.append(" ");
							}
							String cont = content.toString();
							String typeName = gInterpreter.getTypeName(currentFs.getType()); 
							// Each output type gets its own frequency map, created the first time
							// that type is seen.
							HashMap<String,Integer> statsMap = stats.get(typeName);
							if(statsMap==null){
								HashMap<String,Integer> newMap = new HashMap<String,Integer>();
								stats.put(typeName, newMap);
								statsMap=newMap;
							}
							Integer num = statsMap.get(cont);
							if(num!=null){
								statsMap.put(cont, num + 1);
								
							} else {
								statsMap.put(cont, new Integer(1));
								
							}
							
							
							
						
					
						}
				}
				
			}
			}	
			
			
			
			
			// One file is written per type, named from the prefix given as the second argument
			// plus "_" plus the type name plus ".txt".
			Set<String> myTypes = stats.keySet();
			for(String myType: myTypes){
				StringArrayList resultsForFile = returnStats(stats.get(myType));
				Files.StringArrayListToFile(statsFile+"_"+myType+".txt", resultsForFile, CharacterSet);
			}
			
		} else {
			System.out.println("Problem while launching grammar Interpreter from file: "+configurationFile);
			System.exit(0);
		}
		
		
		
		
		
		
		
		
		
		
		
		
	}
	
	
	


}
