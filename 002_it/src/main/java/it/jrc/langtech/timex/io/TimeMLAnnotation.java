/*
 * Annotates documents with inline TimeML TIMEX3 and EVENT tags and writes them as TimeBank output.
 * main reads a properties file, sets up a tokenizer, a sentence splitter and two grammar
 * interpreters (timex and event), then reads each file in the input directory as document
 * clusters. For each document, event mentions and simple timexes are extracted separately for the
 * title and the text, then sorted, deduplicated and stripped of event/timex overlaps. Timexes are
 * paired with events and normalised against the creation date, and the inline annotators turn the
 * sorted, position-ordered items into XML elements, one output file per input file.
 */
package it.jrc.langtech.timex.io;

import it.jrc.langtech.DocumentCluster;
import it.jrc.langtech.DocumentClusterReader;
import it.jrc.langtech.DocumentProcessor;
import it.jrc.langtech.nexus.entity.EventItem;
import it.jrc.langtech.nexus.entity.EventMention;
import it.jrc.langtech.nexus.entity.ProcessedDocument;
import it.jrc.langtech.nexus.itemextractors.PatternExtendedItemExtractor;
import it.jrc.langtech.timex.GenericTimexItem;
import it.jrc.langtech.timex.Timex3Extraction;
import it.jrc.langtech.timex.annotation.AnnotationItem;
import it.jrc.langtech.timex.annotation.EventMentionItem;
import it.jrc.langtech.timex.annotation.SimpleTimexItem;
import it.jrc.langtech.timex.annotation.TimeMLRelation;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceSplitter;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSArrayList;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureDisjunction;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Text;

/**
 * Class to annotate any input documents with basic TimeML (so far, only TIMEX and EVENTs) tags. Relies on the processors:
 * GrammarInterpreter (recursive descent finite state grammar processor), PatternExtendedItemExtractor, DocumentProcessor (lingware) 
 */
public class TimeMLAnnotation {

	/**
	 * Shared parser instance, used only by parse to read RSS feeds.
	 */
	private static RSSParser parser = new RSSParser();
	
	private static Logger logger1 ;
						  
	/**
	 * @param args args[0] is the configuration properties file
	 */
	public static void main(String args[]){
		BufferedWriter writer = null;
		
		try{
		
			Random random =new Random();
			
			Random r = new Random();
			
			// args[0] must name the configuration file; without it the array access throws, and
			// the catch at the end of main prints the stack trace.
			Properties conf_prop = TimeMLAnnotation.readProperties(args[0]);

			File output_dir = new File(conf_prop.getProperty("OutputDirectory"));
			// The locale is built from the LanguageCode property and passed to
			// Timex3Extraction.init below.
			Locale locale = new Locale(conf_prop.getProperty("LanguageCode")); // e.g., "en"; "pt" etc.
			File mappingFilesDir = new File(conf_prop.getProperty("MappingFilesDirectory"));
			String event_grammar_configuration = conf_prop.getProperty("EventGrammarConfigurationFile"); // for example, "data/grammars/eventRecognition/Grammars_for_automated_Run.txt";
			Properties event_grammar_properties = readProperties(event_grammar_configuration);
			GrammarInterpreter myEventGrammar = new GrammarInterpreter(); 
			String timex_grammar_configuration = conf_prop.getProperty("TimexGrammarConfigurationFile"); // for example, "data/grammars/timex/main.config";
			Properties timex_grammar_properties = readProperties(timex_grammar_configuration);
			GrammarInterpreter myTimexGrammar = new GrammarInterpreter(); 
			
			// The tokenizer and sentence splitter are loaded from the files named by the
			// BasicTokenizer and SentenceSplitter properties; whitespace tokens are dropped from
			// the tokenizer output.
			AbstractTokenizer myTok = AbstractTokenizer.createInstance("basicTokenizer");
			myTok.readFromFile(conf_prop.getProperty("BasicTokenizer"));
			myTok.ignoreWhitespaceTokens();
			
			AbstractSentenceSplitter mySP = AbstractSentenceSplitter.createInstance("sentenceSplitter");
			mySP.readFromFile(conf_prop.getProperty("SentenceSplitter"));
		
			mySP.switchOffReturningTokenPositions();
			
			// Initialisation is checked in a fixed order, and the first failure prints a message
			// and skips all processing. The grammars are launched inside these tests, so the event
			// grammar is launched only if the timex grammar launched successfully.
			if (!myTok.hasBeenInitialized()){
				System.err.println("tokenizer failed to initialize");
			}
			else if (!mySP.hasBeenInitialized()){
				System.err.println("sentence splitter failed to initialize");
			}
			else if  (!myTimexGrammar.launch(timex_grammar_properties)) {
				System.err.println("timex grammar failed to initialize");
			}
			else if  (!myEventGrammar.launch(event_grammar_properties)) {
				System.err.println("event grammar failed to initialize");
			}
			else {
				
				
				// Static setup of Timex3Extraction with the mapping directory, locale, timex
				// grammar, tokenizer and splitter; it runs before any Timex3Extraction is
				// constructed below.
				Timex3Extraction.init(mappingFilesDir, locale, myTimexGrammar, myTok, mySP);								
			
				DocumentProcessor dp	= new DocumentProcessor();	
			
				PatternExtendedItemExtractor pit = new PatternExtendedItemExtractor(myEventGrammar);

				File directory = new File(conf_prop.getProperty("InputDirectory"));
				System.out.println("INPUT DIR: " + directory);
					
				double speedsum = 0;
				double total_time = 0;
				int numberofstrings = 0;
				double numtimextotal = 0;
				double numbdoc = 0;
				double numdocwithtimex = 0;
				
				int g = 0;
				// If InputDirectory is not a directory, listFiles returns null and the loop
				// throws, ending in the catch at the end of main.
				for(File file: directory.listFiles()){
					
				
					System.out.println("FILE: " + file.getName());
					
					// The output file has the same name as the input file inside OutputDirectory,
					// and an existing file of that name is overwritten.
					writer = new BufferedWriter(new FileWriter(output_dir.getAbsolutePath().concat(System.getProperty("file.separator")).concat(file.getName()))); 
					
					DocumentClusterReader reader;
					
					// Any InputFileFormat other than TimeBank (case-insensitive) selects the plain
					// text reader; a missing property throws.
					if(conf_prop.getProperty("InputFileFormat").equalsIgnoreCase("TimeBank"))
						reader =  new TimeBankReader(file); 		
					else
						reader =  new PlainTextReader(file); 
					ArrayList<DocumentCluster> clusters = reader.readAllClusters();
					
					
					// Holds the title and text elements of the current document; renewed for each
					// document.
					ArrayList<Element> inLineAnnotatedElements = new ArrayList<Element>();
					
					// g counts clusters across all input files, not per file.
					for (DocumentCluster dc: clusters ) { 
						
						System.out.println("ARTICLE NUMBER " + g + ": ");
						for (int k = 0; k < dc.getNumDoc(); k++) {
		
							// The cast assumes both readers produce SubtypedBasicDocument
							// instances.
							SubtypedBasicDocument doc  = (SubtypedBasicDocument) dc.getDoc(k);
							inLineAnnotatedElements = new ArrayList<Element>();
							
							Date creation_date = doc.getDate();
							
							numbdoc++;
							
							String content = doc.getContent();
							String title = doc.getTitle();
							
							
							ProcessedDocument pd = new ProcessedDocument(doc); 
							pd = dp.processDocument(pd);
							
							ArrayList<EventItem> events =  pit.extractItems(pd);	
							// Ids are simply 0..n-1, so event_ids.get(i) equals i.
							ArrayList<Integer> event_ids = new ArrayList<Integer>(events.size());																					
							for(int eventIndex = 0; eventIndex < events.size(); eventIndex ++)
								event_ids.add(eventIndex);								
							
							ArrayList<EventMentionItem> title_events = new ArrayList<EventMentionItem>();
							ArrayList<EventMentionItem> text_events = new ArrayList<EventMentionItem>();
							
							int m = 0;
							// m advances only for EventMention items, so a mention's id is its
							// ordinal among mentions, not its index in events. For example, with
							// events [EventItem, EventMention], the mention gets id 0.
							for(EventItem ei: events){
								
								if (ei instanceof EventMention ){
									
									// mentions without an end position belong to the title
									if (ei.getPosTo() == -1){
											title_events.add(new EventMentionItem((EventMention)ei, event_ids.get(m)));
									}
									else {
											text_events.add(new EventMentionItem((EventMention)ei, event_ids.get(m)));
									}
									m++;						
								}
								
							}
							// Each list is sorted before removeDuplicates is applied to it.
							Collections.sort(title_events);
							Collections.sort(text_events);
							
							title_events = EventMentionItem.removeDuplicates(title_events);
							text_events = EventMentionItem.removeDuplicates(text_events);
							
							Timex3Extraction title_extraction = new Timex3Extraction(title); 
							
							Timex3Extraction content_extraction = new Timex3Extraction(content);
							
							// Title timex ids start at 1, and text ids continue after them. With 2
							// title timexes, the text timexes are numbered from 3, so tids are
							// unique within the document.
							ArrayList<SimpleTimexItem> title_simple_timexes = title_extraction.extractSimpleTimex(1);
							
							ArrayList<SimpleTimexItem> text_simple_timexes = content_extraction.extractSimpleTimex(title_simple_timexes.size()+1);
							
							System.err.println("NUMBER OF SIMPLE TIMEXES: " + text_simple_timexes.size());
							
																				
							for(SimpleTimexItem tim: text_simple_timexes)
								System.err.println(tim.getMatch());
							
							
							ArrayList<AnnotationItem> title_items = new ArrayList<AnnotationItem>(); 
							// Events and timexes are merged and sorted into one list, so that the
							// overlap removal and the inline annotator can walk them in order.
							title_items.addAll(title_events); title_items.addAll(title_simple_timexes);
							Collections.sort(title_items);
							
							title_items = EventMentionItem.removeEventTimexOverlaps(title_items);
							
							// A null or empty title gets no TITLE element, and its pairing and
							// normalisation are skipped.
							if(title != null && !title.isEmpty()){
								HashMap<SimpleTimexItem, EventMentionItem> title_mapping = AnnotationItem.EventTimexPairing(title_items, title, myTok, mySP, title_extraction);
								// The creation date is the anchor for normalisation. The title is
								// normalised with flags (false, false) and the text with (false,
								// true).
								title_items = title_extraction.normalizeTimex3(false, false, creation_date, title_items, title_mapping);

								inLineAnnotatedElements.add(inLineAnnotateTimeMLXml(title, title_items, "TITLE", title_mapping));
							}
							
							ArrayList<AnnotationItem> content_items = new ArrayList<AnnotationItem>();
							content_items.addAll(text_events); content_items.addAll(text_simple_timexes); 
							Collections.sort(content_items);
							
							content_items = EventMentionItem.removeEventTimexOverlaps(content_items);
							
							if(content != null && !content.isEmpty()){
								
								HashMap<SimpleTimexItem, EventMentionItem> content_mapping = AnnotationItem.EventTimexPairing(content_items, content, myTok, mySP, content_extraction);
								content_items = content_extraction.normalizeTimex3(false, true, creation_date, content_items, content_mapping);
								
								inLineAnnotatedElements.add(inLineAnnotateTimeMLXml(content, content_items, "TEXT", content_mapping)); 
							}
							
							// The relation list is always empty here; every document of the file
							// is appended to the same writer.
							new TimeBankOutput(inLineAnnotatedElements, doc.getId(), doc.getFormat(), doc.getDate(), new ArrayList<TimeMLRelation>() ).writeTimeBankOutput(writer);
							
						}
						g ++;
						System.out.println("*********************************************************");
					}
					// The writer is closed only after all clusters of the file have been written.
					writer.close();
				}
				System.out.println("AVERAGE CHARACTER PROCESSING TIME: " + (speedsum/(double)numberofstrings) + " milliseconds." );
				System.out.println("PROCESSING TIME PER TIMEX: " + (total_time/(double)numtimextotal) + " milliseconds.");
				System.out.println("AVERAGE NUMBER OF TIMEXES PER ARTICLE: " + (numtimextotal/(double)numbdoc));
				System.out.println("RATIO OF DOCUMENTS WITH TIMEXES: " + (numdocwithtimex/(double)numbdoc));
				
			}
			
		}
		catch(Exception e){
			// Any exception stops all remaining processing, including files not yet read.
			e.printStackTrace();
		}
	}

	/**
	 * Annotates input TEXT or TITLE elements with a list of annotations and the mapping between them 
	 *  
	 * @param text the TEXT or TITLE on which the annotations apply
	 * @param annotations a list of annotations to adjoin
	 * @param elementName TEXT or TITLE depending whether the input element is the text or title
	 * @param mapping the mapping between EVENTS and TIMEXES as computed in the function EventTimexPairing (called in AnnotationItem.java)
	 * @return the element containing the text with the inline annotations
	 */
	public static Element inLineAnnotateTimeMLXml(String text, ArrayList<AnnotationItem> annotations, String elementName, HashMap<SimpleTimexItem, EventMentionItem> mapping) {
		
		// Walks the annotations left to right, keeping a frontier index. Text between the frontier
		// and the next item's start becomes a Text node, the item becomes an element, and the
		// frontier moves to posTo + 1, so posTo is inclusive. For "Met on Monday" with a timex at
		// 7..12, the output is Text "Met on ", TIMEX3 "Monday", and the frontier ends at 13.
		Element element = new Element(elementName);
		
		if (annotations != null) {
			
			ArrayList<Content> list = new ArrayList<Content>();
			int frontier = 0;
			
			for (AnnotationItem annotation : annotations) {
				// When an item starts before the frontier (overlap), no gap text is emitted, but
				// the element is still added.
				if(frontier < annotation.getPosFrom())
					list.add(new Text(text.substring(frontier, annotation.getPosFrom())));
				
				// GenericTimexItem is tested first, so an item matching more than one branch gets
				// the type/value form.
				if (annotation instanceof GenericTimexItem) {
					Element annotElement = new Element("TIMEX3");
					annotElement.setAttribute("tid", "t" + String.valueOf(((GenericTimexItem) annotation).getId())); 
					// A null TimeML type or Timex3 value becomes an empty attribute.
					annotElement.setAttribute("type", ((GenericTimexItem) annotation).getTimeMLtype() != null ? ((GenericTimexItem) annotation).getTimeMLtype() : "");
					annotElement.setAttribute("value", ((GenericTimexItem) annotation).getTimex3Value() != null ? ((GenericTimexItem) annotation).getTimex3Value() : "");
					annotElement.setText(annotation.getMatch());
					list.add(annotElement);
				}
				else if (annotation instanceof EventMentionItem) {
					Element annotElement = new Element("EVENT");
					annotElement.setAttribute("eid", "e" + String.valueOf(((EventMentionItem) annotation).getId())); 
					annotElement.setAttribute("class", ((EventMentionItem) annotation).getClasse() != null ? ((EventMentionItem) annotation).getClasse() : "");
					annotElement.setText(annotation.getMatch());
					list.add(annotElement);
				}
				else if (annotation instanceof SimpleTimexItem) {
					Element annotElement = new Element("TIMEX3");
					annotElement.setAttribute("tid", "t" + String.valueOf(((SimpleTimexItem) annotation).getId()));
					// The mapped attribute holds "e" plus the paired event's id, or "eX" when the
					// timex has no pair. mapping must be non-null whenever a SimpleTimexItem is
					// present.
					annotElement.setAttribute("mapped", mapping.get((SimpleTimexItem)annotation) != null ? "e" +  String.valueOf(mapping.get((SimpleTimexItem)annotation).getId()) : "eX");
					annotElement.setText(annotation.getMatch());
					list.add(annotElement);
				}	
				frontier = annotation.getPosTo() + 1;
			}
			// The trailing text is always appended, and it can be empty when the last item ends at
			// the final character.
			list.add(new Text(text.substring(frontier, text.length())));
			element.setContent(list);
			
			return element;
		
		}
		else {
			// With no annotation list, the element holds only the plain text.
			element.setText(text);
			return element;
		}
	}
	
	/**
	 * Shifts the start and end character positions of all feature structures by the given offset.
	 * The feature structures themselves are modified and reused in the result.
	 * @param inputFSDArrayList a list of feature structure disjunctions
	 * @param frontier the offset
	 * @return a new list of disjunctions containing the feature structures with adjusted character offsets
	 */
	private static InputFSDArrayList adjustCharPositions(InputFSDArrayList inputFSDArrayList, int frontier) {
		// The feature structures are shifted in place and placed in new disjunctions, so the input
		// list sees the same shifts. For example, with frontier 10, a structure at 0..4 becomes
		// 10..14.
		InputFSDArrayList result = new InputFSDArrayList();
		int numDisj = inputFSDArrayList.size(); 
		
		for (int k=0; k<numDisj; k++) { 
			InputFeatureStructureDisjunction currentDisj = inputFSDArrayList.get(k);
			int sizeDisj = currentDisj.getLen();
			
			InputFeatureStructureDisjunction new_disjunction = new InputFeatureStructureDisjunction();
			InputFSArrayList arraylist = new InputFSArrayList();
          
			for (int j=0; j<sizeDisj; j++) {
                  InputFeatureStructure currentFs = currentDisj.getFeatureStructure(j);
                  currentFs.setPosition(currentFs.getStart() + frontier, currentFs.getEnd() + frontier);
                 
                  arraylist.add(currentFs);
              }
			
            new_disjunction.setFeatureStructures(arraylist);
           
        
             
            result.add(new_disjunction);
		}
		return result;
	}

	/**
	 * Reads an RSS file (UTF-8) and returns its items
	 * @param file RSS text document
	 * @return the list of parsed RSSItems
	 * @throws Exception in case an exception happened in reading the file
	 */
	private static ArrayList<RSSItem> parse(File file) throws Exception {

		InputStreamReader reader;
		RSS rss;
		// The file is decoded as UTF-8 and the items are copied into a new list.
		reader = new InputStreamReader(new FileInputStream(file), "utf-8");
		rss = TimeMLAnnotation.parser.parse(reader);
		reader.close();

		ArrayList<RSSItem> result = new ArrayList<RSSItem>();

		for (RSSItem item : rss.getItems())
			result.add(item);

		return result;
	}
	
	/**
	 * Function to import the properties of the input config file  
	 * @param fileName Input config file 
	 * @return the loaded properties
	 * @throws IOException
	 */
    private static Properties readProperties(String fileName) throws IOException {
    	Properties confProperties = new Properties();
    
    	// Loads key=value pairs from the file at the given path, in java.util.Properties format.
    	FileInputStream FIS = new FileInputStream(fileName);
    	confProperties.load(FIS);
    	FIS.close();
    
    	return confProperties;
    }
   
    /**
	 * Annotates input TEXT or TITLE elements with a list of annotations, 
	 * without explicitly considering the event/timex mapping
	 * @param text the TEXT or TITLE on which the annotations apply
	 * @param annotations a list of annotations to adjoin
	 * @param elementName TEXT or TITLE depending on whether the input element is the text or title
	 * @return the element containing the text with the inline annotations
	 */
	public static Element inLineAnnotateTimeMLXml(String text, ArrayList<AnnotationItem> annotations, String elementName) {
		System.out.println("runs inLineAnnotateTimeMLXml");
		Element element = new Element(elementName);
		
		if (annotations != null) {
			ArrayList<Content> list = new ArrayList<Content>();
			int frontier = 0;
			
			// Ids are counters numbered in order of appearance, starting at 1, not taken from the
			// items. A SimpleTimexItem uses its own id but still advances timex3Id.
			int timex3Id = 1;
			int eventId = 1;
			int signalId = 1;
			
			for (AnnotationItem annotation : annotations) {
				if(frontier < annotation.getPosFrom())
					list.add(new Text(text.substring(frontier, annotation.getPosFrom())));
				
				if (annotation instanceof GenericTimexItem) {
					Element annotElement = new Element("TIMEX3");
					annotElement.setAttribute("tid", "t" + String.valueOf(timex3Id)); 
					// This variant uses gettype and getTimex2Value in place of the TimeML type and
					// Timex3 value used by the mapping-aware method.
					annotElement.setAttribute("type", ((GenericTimexItem) annotation).gettype() != null ? ((GenericTimexItem) annotation).gettype() : "");
					annotElement.setAttribute("value", ((GenericTimexItem) annotation).getTimex2Value() != null ? ((GenericTimexItem) annotation).getTimex2Value() : "");
					annotElement.setText(annotation.getMatch());
					timex3Id++;
					list.add(annotElement);
				}
				else if (annotation instanceof EventMentionItem) {
					Element annotElement = new Element("EVENT");
					annotElement.setAttribute("eid", "e" + String.valueOf(eventId)); 
					annotElement.setAttribute("class", ((EventMentionItem) annotation).getClasse() != null ? ((EventMentionItem) annotation).getClasse() : "");
					annotElement.setText(annotation.getMatch());
					eventId++;
					list.add(annotElement);
				}
				else if (annotation instanceof SimpleTimexItem) {
					Element annotElement = new Element("TIMEX3");
					annotElement.setAttribute("tid", "t" + String.valueOf(((SimpleTimexItem) annotation).getId())); 
					annotElement.setText(annotation.getMatch());
					timex3Id++;
					list.add(annotElement);
				}	
				frontier = annotation.getPosTo() + 1;
			}
			list.add(new Text(text.substring(frontier, text.length())));
			element.setContent(list);
			
			return element;
		}
		else {
			element.setText(text);
			return element;
		}
	}
}
