/*
 * Runs the Frontex timex normalizer over every file in a configured input directory and prints the
 * results with timing statistics. main loads a configuration file, builds the normalizer, grammar
 * and tokenizer, then reads each file as clusters of documents. For each document the title and
 * then the body are matched by the grammar and normalized against the document's creation date,
 * and each timex is printed with its TIMEX2 value and any Frontex start and end slots. Counters
 * run across all files and are turned into averages at the end.
 */
package it.jrc.langtech.timex;

import it.jrc.langtech.BasicDocument;
import it.jrc.langtech.DocumentCluster;
import it.jrc.langtech.OneDocumentTwoLinesCR;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * This class provides a testing method for Timex normalization with Frontex conventions.
 *
 */
public class TestTimexFrontexNormalization {

	/**
	 * The only argument is the path of a properties file supplying LanguageCode,
	 * MappingFilesDirectory, GrammarConfigurationFile, BasicTokenizer and InputDirectory; any
	 * exception, including a missing argument, is caught at the end and its stack trace printed.
	 */
	public static void main(String[] args){
		try{			
			Properties conf_prop = readProperties(args[0]);
			Locale locale = new Locale(conf_prop.getProperty("LanguageCode"));
			TimexFrontexNormalization t2n = new TimexFrontexNormalization(new File(conf_prop.getProperty("MappingFilesDirectory")), locale);
			Properties grammar_properties = readProperties(conf_prop.getProperty("GrammarConfigurationFile"));
			GrammarInterpreter myGrammar = new GrammarInterpreter();
			AbstractTokenizer myTok = AbstractTokenizer.createInstance ("basicTokenizer");
			myTok.readFromFile(conf_prop.getProperty("BasicTokenizer"));
			// Whitespace tokens are dropped so the tokenizer passed to the normalizer yields only
			// content tokens.
			myTok.ignoreWhitespaceTokens();

			// Both the grammar and the tokenizer must be ready before any text is processed, so
			// the run stops here without touching the input directory.
			if (!myGrammar.launch(grammar_properties) || !myTok.hasBeenInitialized()){
				System.err.print("GRAMMAR OR TOKENIZER COULD NOT BE LAUNCHED!");
				return;
			}

			File directory = new File(conf_prop.getProperty("InputDirectory"));

			// The counters are doubles so the final averages use floating-point division.
			double speedsum = 0;
			double total_time = 0;
			int numberofstrings = 0;
			double numtimextotal = 0;
			double numbdoc = 0;

			for (File file : directory.listFiles()){
				System.out.println("FILE: " + file.getName());

				OneDocumentTwoLinesCR reader= new OneDocumentTwoLinesCR(file.getAbsolutePath());
				ArrayList<DocumentCluster> clusters = reader.readAllClusters();
				// Counts clusters within the current file, printed as the article number.
				int g=0;
				for(DocumentCluster dc : clusters){
					System.out.println("ARTICLE NUMBER "+g+": ");
					BasicDocument doc;
					String content;
					java.util.Date creation_date;
					for(int k=0;k<dc.getNumDoc();k++){
						doc = (BasicDocument)dc.getDoc(k);
						numbdoc = numbdoc+1;
						creation_date = doc.getDate();
						System.out.println("DOCUMENT ORIGINAL CREATION DATE: "+creation_date.toString());
						content = doc.getContent();
						String title = doc.getTitle();
						System.out.println(title);

						System.out.println(content);
						// The same list is passed to the title call and then the body call for
						// this document, so whatever the title call adds is still present when the
						// body call runs.
						ArrayList<GenericTimexItem> parameter = new ArrayList<>();
						if(title != null && !title.isEmpty()){
							numberofstrings = numberofstrings+1;
							double startTime = System.currentTimeMillis();
							InputFSDArrayList title_matches = myGrammar.applyOnText(title.toCharArray());
							// The first argument is false for the title and true for the body, and
							// both calls use the same creation date.
							ArrayList<GenericTimexItem> title_results = t2n.getNormalized_timex(false,creation_date,title_matches,title,myTok,myGrammar,locale,parameter);

							// Adds milliseconds per character for this string; for example 12 ms
							// on a 400-character title adds 0.03. The clock is read again for the
							// total, so the two figures can differ slightly.
							speedsum = speedsum+(System.currentTimeMillis()-startTime)/title.length();
							total_time = total_time+(System.currentTimeMillis()-startTime);
							numtimextotal = numtimextotal+title_results.size();

							System.out.println("Timex matches in the title: ");

							/*Writing out the acquired timex2 items*/
							for(int i=0; i<title_results.size(); i++){								
								// The MOD part is printed only when non-null, and "SET: yes" only
								// when the subtype is time_set.
								System.out.println("TIMEX MATCH: '"+title_results.get(i).getMatch()+"'"+" | TIMEX2 NORMALIZATION:" + " "+ " VALUE: "+title_results.get(i).getTimex2Value()+
										(title_results.get(i).getmod()!=null?"  MOD: "+title_results.get(i).getmod():"")+
										(title_results.get(i).getsubtype().equalsIgnoreCase("time_set")?" | SET: yes":""));
								
								/*Writing out Frontex times*/
								if(title_results.get(i).getFrontexSlots()!=null){
									// The six Frontex slots are printed only when the item carries
									// a Frontex slot object.
									System.out.println("FRONTEX NORMALIZATION:");
									System.out.println("Start-Year: "+title_results.get(i).getFrontexSlots().getStart_Year());
									System.out.println("Start-Month: "+title_results.get(i).getFrontexSlots().getStart_Month());
									System.out.println("Start-Day: "+title_results.get(i).getFrontexSlots().getStart_Day());
									System.out.println("End-Year: "+title_results.get(i).getFrontexSlots().getEnd_Year());
									System.out.println("End-Month: "+title_results.get(i).getFrontexSlots().getEnd_Month());
									System.out.println("End-Day: "+title_results.get(i).getFrontexSlots().getEnd_Day());
									System.out.println();
								}
							}
						}


						if(content != null && !content.isEmpty()){
							numberofstrings = numberofstrings+1;
							double startTime = System.currentTimeMillis();
							InputFSDArrayList matches = myGrammar.applyOnText(content.toCharArray());
							ArrayList<GenericTimexItem> results = t2n.getNormalized_timex(true,creation_date,matches,content,myTok,myGrammar, locale,parameter);

							speedsum = speedsum+(System.currentTimeMillis()-startTime)/content.length();
							total_time = total_time+(System.currentTimeMillis()-startTime);
							numtimextotal = numtimextotal+results.size();
							// The refined creation date is read from the first entry of the list
							// shared with the title call.
							System.out.println("DOCUMENT REFINED CREATION DATE: "+parameter.get(0).getTimex2Value());
							System.out.println("Timex matches in the body: ");

							/*Writing out the acquired timex2 items*/
							for(int i=0; i<results.size(); i++){
								System.out.println("TIMEX MATCH: '"+results.get(i).getMatch()+"'"+" | TIMEX2 NORMALIZATION: "+" VALUE: "+results.get(i).getTimex2Value()+
										(results.get(i).getmod()!=null?"  MOD: "+results.get(i).getmod():"")+
										(results.get(i).getsubtype().equalsIgnoreCase("time_set")?" | SET: yes":""));
								/*Writing out Frontex times*/

								if(results.get(i).getFrontexSlots()!=null){
									System.out.println("FRONTEX NORMALIZATION:");
									System.out.println("Start-Year: "+results.get(i).getFrontexSlots().getStart_Year());
									System.out.println("Start-Month: "+results.get(i).getFrontexSlots().getStart_Month());
									System.out.println("Start-Day: "+results.get(i).getFrontexSlots().getStart_Day());
									System.out.println("End-Year: "+results.get(i).getFrontexSlots().getEnd_Year());
									System.out.println("End-Month: "+results.get(i).getFrontexSlots().getEnd_Month());
									System.out.println("End-Day: "+results.get(i).getFrontexSlots().getEnd_Day());
									System.out.println();
								}
							}
						}
					}
					g++;
					System.out.println("*********************************************************");
				}

			}
			// Each string weighs equally in the per-character average regardless of its length;
			// with no processed strings or no timexes, the double division yields NaN or Infinity
			// rather than throwing.
			System.out.println("AVERAGE CHARACTER PROCESSING TIME: "+speedsum/numberofstrings+" milliseconds.");
			System.out.println("PROCESSING TIME PER TIMEX: "+total_time/numtimextotal+" milliseconds.");
			System.out.println("AVERAGE NUMBER OF TIMEXES PER ARTICLE: "+numtimextotal/numbdoc);

		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Loads key=value pairs from the given file path into a new Properties object.
	 */
	private static Properties readProperties(String fileName) throws IOException{
		Properties confProperties = new Properties();
		FileInputStream FIS = new FileInputStream(fileName);
		confProperties.load(FIS);
		FIS.close();
		return confProperties;
	}
}
