/*
 * Turns temporal expressions found by a grammar interpreter into normalized items.
 * extractSimpleTimex runs the interpreter over the stored text and numbers each match it keeps.
 * normalizeTimex3 sorts the matches and resolves them either over the whole text or sentence by
 * sentence; both routes go through extractItemsFromString, which dispatches on the grammar type
 * name. Expressions that need a reference point are anchored to the utterance time or to the
 * nearest suitable item already resolved in the same pass. The interpreter, tokenizer, locale and
 * word mappings are static and set by init, which must run before any instance extracts or
 * normalizes.
 */
package it.jrc.langtech.timex;

import it.jrc.langtech.timex.annotation.AnnotationItem;
import it.jrc.langtech.timex.annotation.EventMentionItem;
import it.jrc.langtech.timex.annotation.SimpleTimexItem;
import it.jrc.langtech.timex.exceptions.MappingsFileException;
import it.jrc.langtech.timex.exceptions.NoTokenPositionException;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceItem;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceSplitter;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureDisjunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Timex3Extraction{
	/**
	 * Shared by every instance and assigned only by init. Extraction, type-name lookups and token
	 * counting all go through these, so calling them before init fails on a null reference.
	 */
	private static GrammarInterpreter myGInt;
	private static AbstractTokenizer tokenizer;
	private static AbstractSentenceSplitter ssplitter;
	private static Locale locale;
	/**
	 * Three word-to-number tables in file order: index 0 holds dow_mapping from the first line, 1
	 * holds month_mapping from the second, 2 holds tod_mapping from the third. init replaces the
	 * whole list, and the Date, TimeSetItem and Utterance_timeItem constructors receive it.
	 */
	public static ArrayList<HashMap<String,Integer>> mappings;
	/**
	 * Granularity ranks used to pick anchors. A candidate qualifies only if its rank is within the
	 * limit set by the expression, and the separate < 6 test excludes decade and century. Every
	 * granularity string read from an item must be a key here: a missing key makes get return
	 * null, and unboxing that null in a comparison throws NullPointerException.
	 */
	public static HashMap<String,Double> dimensions = initializeDimensions();

	private Random randomizer;
	
	private String text;
	/**
	 * Sentence-to-annotations map, set by setSentenceMapping and read only by the public
	 * event-aware sentence resolution. It must be set before that path runs, or iterating its key
	 * set throws.
	 */
	private HashMap<AbstractSentenceItem,ArrayList<AnnotationItem>> sentenceMap;
	/**
	 * Sentence-to-timexes map, set by setTimexSentenceMapping and read by the private sentence
	 * resolution behind the four-argument normalizeTimex3.
	 */
	private HashMap<AbstractSentenceItem,ArrayList<SimpleTimexItem>> sentenceTimexMap;
	
	/**
	 * Reference point for expressions tied to the speaker, and the fallback anchor when no
	 * preceding item qualifies. The event-aware entry points rebuild it from the creation date on
	 * every call. The other entry points keep an existing value and may replace it with a date
	 * found near the start of the text.
	 */
	private Utterance_timeItem utterance_time;
	/**
	 * Format learned from a numerical date. Once it is set, getDateFormat returns it without
	 * looking further, so it holds for the rest of the instance's life.
	 */
	private SimpleDateFormat date_format;
	
	
	/**
	 * Ranks run from 0 for second, minute and hour up to 7 for century; day and day_of_week share
	 * rank 1. The method assigns the static field itself before returning it, so the field
	 * initializer stores the same map twice.
	 */
	static HashMap<String, Double>initializeDimensions() {
		dimensions = new HashMap<String, Double>();
		
		dimensions.put("second", 0.0);
		dimensions.put("minute", 0.0);
		dimensions.put("hour", 0.0);
		dimensions.put("time_of_day", 0.5);
		dimensions.put("day", 1.0);
		dimensions.put("day_of_week", 1.0);
		dimensions.put("week", 2.0);
		dimensions.put("month", 3.0);
		dimensions.put("season", 4.0);
		dimensions.put("year", 5.0);
		dimensions.put("decade", 6.0);
		dimensions.put("century", 7.0);
		
		
		return dimensions;
	}
	
	
	public Utterance_timeItem getUtterance_time() {
		return utterance_time;
	}

	public void setUtterance_time(Utterance_timeItem utterance_time) {
		this.utterance_time = utterance_time;
	}

	/**
	 * Leaves text null, so extractSimpleTimex returns an empty list. No setter for text exists, so
	 * an instance built this way has nothing to extract.
	 */
	public Timex3Extraction(){}
	
	/**
	 * This text is what extraction runs on, and every offset used later in normalization refers to
	 * it.
	 */
	public Timex3Extraction(String text) {
		this.text = text;
	}

	
	/**
	 * The shared components are assigned first, so they change even when reading the mappings
	 * fails afterwards. Each entry is trimmed as a whole and then split at '=', so spaces around
	 * '=' are kept: in {a=1, b=2} the pairs give a→1 and b→2, but "a = 1" yields the key "a " and
	 * the value " 1", which fails to parse. An entry without '=' or with a non-integer value
	 * throws an unchecked exception that the MappingsFileException handler does not catch.
	 */
	public static void init(File myMapping_files_dir,Locale mylocale,GrammarInterpreter myg,AbstractTokenizer tok,AbstractSentenceSplitter mySP) throws IOException {
		BufferedReader br;
		try{
			myGInt = myg;
			tokenizer = tok;
			ssplitter = mySP;
			locale = mylocale;
			
			File file = new File("");
			boolean found = false;
		
			// listFiles returns null when the path is not a readable directory, so this loop needs
			// an existing directory.
			for (File file_name : myMapping_files_dir.listFiles()){
			
				if (file_name.toString().equalsIgnoreCase(myMapping_files_dir.toString().concat(System.getProperty("file.separator")).concat(mylocale.getLanguage()).concat(".txt"))){
					found = true;
					file = file_name;
					break;
				}
	
			}
			
			// A missing file or a malformed first three lines raises MappingsFileException, which
			// the catch below rethrows as an IOException, so init fails and mappings keeps whatever
			// value it had before.
			if (!found) throw new MappingsFileException("Failed while extracting the mappings from file");
		
			// Decoded as UTF-8 whatever the platform's default charset is.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			Pattern p;
			Matcher m;	
		
		
			// Only the first brace group on each line is used. Text before or after it is ignored,
			// and a line with no braces aborts init.
			p = Pattern.compile("\\{([^}]+)\\}"); //find the pattern inside braces
		
			HashMap<String,Integer> dow_mapping = new HashMap<String,Integer>();
			HashMap<String,Integer> month_mapping = new HashMap<String,Integer>();
			HashMap<String,Integer> tod_mapping = new HashMap<String,Integer>();
		    
			// The three tables come from fixed line positions, so swapping two lines in the file
			// swaps the corresponding tables.
			String line = br.readLine();
			if (line != null){
		    
		    	m = p.matcher(line);
		    	if (m.find()) {
		    		String[] maps = m.group(1).split(","); //extract the words by splitting the group at the comma
		    		for (int i = 0; i<maps.length;i++)
		    			dow_mapping.put(maps[i].trim().split("=")[0],Integer.parseInt(maps[i].trim().split("=")[1]));
		    	}
		    	else throw new MappingsFileException("Failed while extracting the mappings from file");
		    }
		    else throw new MappingsFileException("Failed while extracting the mappings from file");
		    
			line  = br.readLine();
			if (line != null){
		    	m = p.matcher(line);
		    	if (m.find()) {
		    		String[] maps1 = m.group(1).split(","); //extract the words by splitting the group at the comma
		    		for (int i = 0; i<maps1.length;i++)
		    			month_mapping.put(maps1[i].trim().split("=")[0],Integer.parseInt(maps1[i].trim().split("=")[1]));
		    	}
		    	else throw new MappingsFileException("Failed while extracting the mappings from file");
		    }
		    else throw new MappingsFileException("Failed while extracting the mappings from file");
		    
			line  = br.readLine();
			if (line != null){
		       	m = p.matcher(line);
		    	if (m.find()) {
		    		String[] maps2 = m.group(1).split(","); //extract the words by splitting the group at the comma
		    		for (int i = 0; i<maps2.length;i++)
		    			tod_mapping.put(maps2[i].trim().split("=")[0],Integer.parseInt(maps2[i].trim().split("=")[1]));
		       }
		       else throw new MappingsFileException("Failed while extracting the mappings from file");
		    }
		    else throw new MappingsFileException("Failed while extracting the mappings from file");
		          
			// The tables are collected locally and assigned in one step, so mappings changes only
			// after all three lines have parsed.
			ArrayList<HashMap<String,Integer>> temp_mappings = new ArrayList<HashMap<String,Integer>>();
			temp_mappings.add(dow_mapping);
			temp_mappings.add(month_mapping);
			temp_mappings.add(tod_mapping);
			mappings = temp_mappings;          
		}
		catch (MappingsFileException e) {
			// The message goes to standard error, and the exception is then rethrown as an
			// IOException that carries the original as its cause, matching the declared throws
			// clause.
			System.err.println(e.getMessage());
			throw new IOException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Each id is startIndex plus the number of structures kept so far, so the ids are consecutive:
	 * with startIndex 10 and three kept matches they are 10, 11 and 12. Skipped duplicates use up
	 * no id. Returns an empty list for null or empty text without calling the interpreter.
	 */
	public ArrayList<SimpleTimexItem> extractSimpleTimex(int startIndex){
		
		ArrayList<SimpleTimexItem> items = new ArrayList<SimpleTimexItem>();
		
		if (text==null||text.isEmpty()) return items;
		

		// Each disjunction holds alternative structures for one span. Both levels are copied into
		// plain lists in interpreter order before filtering.
		InputFSDArrayList matches = myGInt.applyOnText(text.toCharArray());
		int numDisj = matches.size();
		ArrayList<ArrayList<InputFeatureStructure>> input = new ArrayList<ArrayList<InputFeatureStructure>>(numDisj);

		for (int k = 0; k < numDisj; k++) {
		InputFeatureStructureDisjunction currentDisj = matches.get(k);
		int sizeDisj = currentDisj.getLen();
		ArrayList<InputFeatureStructure> disj = new ArrayList<InputFeatureStructure>(sizeDisj);


		for (int j = 0; j < sizeDisj; j++) {
		disj.add(currentDisj.getFeatureStructure(j));
		}
		input.add(disj);
		}

		
		// last_fs_end is the inclusive end offset of the last structure that opened a new end
		// position. inCompoundTimex is set by a compound_timex and stays set until a non-compound
		// structure with a new end appears.
		int last_fs_end = 0;
		int m = 0;
		boolean inCompoundTimex = false;
		
		ListIterator<ArrayList<InputFeatureStructure>> upper_iterator = input.listIterator();
		
		while (upper_iterator.hasNext()){
			try{
				ArrayList<InputFeatureStructure> disjunction = upper_iterator.next();
			
				ListIterator<InputFeatureStructure> lower_iterator = disjunction.listIterator();
				while (lower_iterator.hasNext()){
					InputFeatureStructure currentFs = lower_iterator.next();
					// getEnd is inclusive, hence the +1 in substring; every visited span is echoed
					// to standard error.
					System.err.println(text.substring(currentFs.getStart(),currentFs.getEnd()+1));
					if (myGInt.getTypeName(currentFs.getType()).equalsIgnoreCase("compound_timex")){
						inCompoundTimex = true;
						System.err.println("Found compound FS!");
					}
					
					// A structure ending where the previous one ended is normally a nested reading
					// and is dropped. Inside a compound it is kept so that the compound's
					// components reach normalization, but period structures are still dropped.
					// Example: a compound ending at 20 followed by an absolute_time ending at 20
					// keeps both, while a period ending at 20 is skipped.
					if (currentFs.getEnd() == last_fs_end){ //TODO: filter the results according to the different language resolution strategies
						//by choosing to filter out expressions that refer to other expressions in the set
						
						if (!inCompoundTimex || myGInt.getTypeName(currentFs.getType()).equalsIgnoreCase("period")){		
							continue;
						}

						
						items.add(new SimpleTimexItem(currentFs,text,startIndex+m));
						m++;
					}
					else {
						// A new end position starts a new group, and the compound flag survives
						// only if this structure is itself a compound.
						last_fs_end = currentFs.getEnd();
						if (!myGInt.getTypeName(currentFs.getType()).equalsIgnoreCase("compound_timex")){
							inCompoundTimex = false;
						}
						items.add(new SimpleTimexItem(currentFs,text,startIndex+m));
						m++;
					}
					

				}
			
			}
			catch(Exception e){
				// A failure in one disjunction is logged and the loop moves on to the next, so
				// items kept from that disjunction before the failure stay in the result.
				Logger.getLogger(this.getClass().getName()).error("Exception in main TIMEX normsalization loop", e);
			}
		}
			
		return items;
	}
	
	
	
	/**
	 * Rebuilds utterance_time from creation_date on every call, then resolves all items against
	 * the whole text in one pass; either value of searchDCT leads to the same call. The items list
	 * is passed straight through, so extractItemsFromString may shorten it.
	 */
	public ArrayList<GenericTimexItem>getNormalized_Timex3(boolean searchDCT, java.util.Date creation_date,ArrayList<SimpleTimexItem> items,HashMap<SimpleTimexItem,EventMentionItem> mapping) throws Exception{
		
		utterance_time = new Utterance_timeItem(creation_date);
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();

		if (searchDCT){ //TODO: for the moment I have just disapplied this and only extract items from string. Think
			//about the sentence extraction trick later
			
			results.addAll(extractItemsFromString(items,text,mapping));
			return results;
		}
		results.addAll(extractItemsFromString(items,text,mapping));
		
		return results;	
	}
	
	
	/**
	 * Collects the timexes of each sentence from sentenceMap, keyed by the sentence's text, and
	 * resolves each group separately, so anchors never carry over from one sentence to the next.
	 * Sentences come in sentenceMap's HashMap iteration order. Two sentences with identical text
	 * share one key, and the later group replaces the earlier one.
	 */
	public ArrayList<GenericTimexItem> getSentenceNormalized_Timex3(boolean searchDCT, java.util.Date creation_date,ArrayList<SimpleTimexItem> items,HashMap<SimpleTimexItem,EventMentionItem> mapping) throws Exception{
		
		LinkedHashMap<String,ArrayList<SimpleTimexItem>> sentenceTimexesMap = new LinkedHashMap<String, ArrayList<SimpleTimexItem>>();

		for (AbstractSentenceItem si : sentenceMap.keySet()){
			
			ArrayList<SimpleTimexItem> sentenceTimexes = new ArrayList<SimpleTimexItem> ();
			for (AnnotationItem anno : sentenceMap.get(si)){
				if (anno instanceof SimpleTimexItem){
					sentenceTimexes.add((SimpleTimexItem)anno);
				}
			}
			sentenceTimexesMap.put(si.getText(text),sentenceTimexes);
		}
		
		
		// Set after grouping and before resolution, because every extraction call reads it.
		utterance_time = new Utterance_timeItem(creation_date);
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();

		if (searchDCT){ //TODO: for the moment I have just disapplied this and only extract items from string. Think
			//about the sentence extraction trick later
			
			for (String sentence : sentenceTimexesMap.keySet()){
				results.addAll(extractItemsFromString(sentenceTimexesMap.get(sentence),sentence,mapping));
			}
			return results;
		}
		for (String sentence : sentenceTimexesMap.keySet()){	
			results.addAll(extractItemsFromString(sentenceTimexesMap.get(sentence),sentence,mapping));
		}
		
		return results;	
	}
	
	/**
	 * Walks the items once, dispatches on the grammar type name, and returns the resolved items in
	 * the order they were produced. Several branches read ahead with next and then either delete
	 * the read item with remove, which shortens the caller's list, step back with previous so the
	 * item gets its own turn, or simply move past it. Spans are cut from the field text, so
	 * offsets must refer to the whole document even when a sentence string is passed.
	 */
	private Collection<? extends GenericTimexItem> extractItemsFromString(ArrayList<SimpleTimexItem> items, String text2,HashMap<SimpleTimexItem,EventMentionItem> mapping) throws Exception {
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();
		// Resolved items that later expressions may anchor to, kept in resolution order. Every
		// anchor search walks this list from its end, so the nearest earlier item wins.
		ArrayList<GenericTimexItem> preceding_items = new ArrayList<GenericTimexItem>();
		
		
		// A ListIterator is needed because the branches move both forward and back and remove
		// items in place.
		ListIterator<SimpleTimexItem> iterator = items.listIterator();
		
		while (iterator.hasNext()){

			SimpleTimexItem timex = iterator.next();

			// Each branch that produces output replaces gi; gi is added at the end only when it
			// carries a match.
			GenericTimexItem gi = new GenericTimexItem();
			InputFeatureStructure currentFs = timex.getFS();
			int intType = currentFs.getType();
			String type = myGInt.getTypeName(intType);
						
			// An absolute time becomes an anchor only when it yielded a calendar, so later
			// expressions never anchor to one that could not be resolved.
			if (type.equalsIgnoreCase("absolute_time")){
				gi = new Date(currentFs, myGInt, intType,type,text,mappings);
				gi.setId(timex.getId());
				gi.expelSignal();

				if (gi.getcalendar()!=null){
					preceding_items.add(gi);
				}
			}

			else if (type.equalsIgnoreCase("offset")){
				gi = OffsetFeatureStructureToItem(text,myGInt,currentFs,intType,preceding_items);
				gi.setId(timex.getId());
				gi.expelSignal();
				preceding_items.add(gi);
			}

			else if (type.equalsIgnoreCase("relative_offset")){
				// The event-aware resolver is used when the mapping links this timex to an event
				// mention; otherwise the plain one is used.
				if (mapping.get(timex) != null){
					gi = RelativeOffsetFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items,mapping.get(timex));
					
				}
				else {
					gi = RelativeOffsetFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items);//TODO: add final argument now
				}
					
				gi.setId(timex.getId());
				gi.expelSignal();
				preceding_items.add(gi);
			}

			else if (type.equalsIgnoreCase("relative_time")){
				
				// Peeks at the next item. Java applies && before ||, so the test passes when the
				// next item is none of the four listed types, or when its start is below its own
				// end plus 3; for start 10 and end 14, 10 < 17 holds. On a pass the peeked item is
				// pushed back and the relative time is resolved. On a fail the iterator stays past
				// the peeked item and neither item is resolved in this step.
				if (iterator.hasNext()){
					SimpleTimexItem timex1 = iterator.next();
					
					InputFeatureStructure substructure = timex1.getFS();
					if (!myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("absolute_time")
							&& !myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("offset")
							&& !myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("relative_offset")
							&& !myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("relative_time")
							|| substructure.getStart() < substructure.getEnd() + 3){
						
						iterator.previous();
						if (mapping.get(timex) != null){
							gi = RelativeTimeFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items,mapping.get(timex));
							
						}
						else {
							gi = RelativeTimeFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items);
						}
						
						
						gi.setId(timex.getId());
						gi.expelSignal();
						preceding_items.add(gi);
					}
				}
						
				else {
					// This is the last item, so there is nothing to peek at and it is resolved
					// directly.
					if (mapping.get(timex) != null){
						
						gi = RelativeTimeFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items,mapping.get(timex));
						
					}
					else {
						gi = RelativeTimeFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items);
					}
						
						
					gi.setId(timex.getId());
					gi.expelSignal();
					preceding_items.add(gi);
				}
					
			}
							
			else if (type.equalsIgnoreCase("date")){
				// A date is normalized only when the utterance time has no match or when the date
				// starts after the end of the utterance time's span. Its granularity is then
				// forced to day.
				if (utterance_time.getMatch() == null 
						|| (currentFs.getStart() > utterance_time.getPosTo())){

					gi = new Date(currentFs, myGInt,intType,type,text,mappings);
					gi.setId(timex.getId());
					gi.expelSignal();
					gi.setgran("day");
	
					preceding_items.add(gi);
				}
			}
			
			else if (type.equalsIgnoreCase("compound_timex")){
				//merge the compound timex with its component that ends at the same position
				System.err.println("FOUND COMPOUND TIMEX: " + timex.getMatch());
				// The item after the compound must end at the same offset. If it is a period, the
				// period is removed from the list and the next item becomes the second component.
				// A same-end item that is not a period is stepped past without being resolved
				// here.
				if (iterator.hasNext()){
					SimpleTimexItem following = iterator.next();
					if (following.getPosTo() == timex.getPosTo()){
						if (myGInt.getTypeName(following.getFS().getType()).equalsIgnoreCase("period")){
							iterator.remove();
							// A compound followed only by its period has nothing to merge.
							if (!iterator.hasNext()) continue;
							SimpleTimexItem second_comp = iterator.next();
							if (second_comp.getPosTo() == timex.getPosTo()){
								GenericTimexItem second_comp_gi = new GenericTimexItem();
								InputFeatureStructure second_compFs = second_comp.getFS();
								int second_compintType = second_compFs.getType();
								String second_comptype = myGInt.getTypeName(second_compintType);
								
								// The component is resolved by its own type but receives the
								// compound's id rather than its own. An unsupported type is pushed
								// back so it gets its own turn.
								if (second_comptype.equalsIgnoreCase("absolute_time")){
									second_comp_gi = new Date(second_compFs, myGInt,second_compintType,second_comptype,text,mappings);
									second_comp_gi.setId(timex.getId());
									second_comp_gi.expelSignal();
								}
								else if (second_comptype.equalsIgnoreCase("offset")){
									second_comp_gi = OffsetFeatureStructureToItem(text,myGInt,second_compFs,second_compintType,preceding_items);
									second_comp_gi.setId(timex.getId());
									second_comp_gi.expelSignal();
								}
								else if (second_comptype.equalsIgnoreCase("relative_offset")){
									if (mapping.get(second_comp) != null){
										second_comp_gi = RelativeOffsetFeatureStructureToItem(text, myGInt, second_compFs, second_compintType, preceding_items,mapping.get(second_comp));
										
									}
									else {
										second_comp_gi = RelativeOffsetFeatureStructureToItem(text, myGInt, second_compFs, second_compintType, preceding_items);
									}
									
									second_comp_gi.setId(timex.getId());
									second_comp_gi.expelSignal();
								}

								else if (second_comptype.equalsIgnoreCase("relative_time")){
									if (mapping.get(second_comp) != null){
										// Resolves the component's own structure (second_compFs), so
										// the relative-time component is built from its own span.
										second_comp_gi = RelativeTimeFeatureStructureToItem(text, myGInt, second_compFs, second_compintType, preceding_items,mapping.get(second_comp));
										
									}
									else {
										second_comp_gi = RelativeTimeFeatureStructureToItem(text, myGInt, second_compFs, second_compintType, preceding_items);
									}
										
									second_comp_gi.setId(timex.getId());
									second_comp_gi.expelSignal();
								}
								else {
									iterator.previous();
								}
								
								//now merge the second part into the previous item according to its granularity. Overwrite, too, in results and in preceding_items.
								GenericTimexItem first_comp = results.isEmpty() ? null : results.get(results.size()-1);
								// The merge applies only when all of these hold: the last result
								// is also the newest anchor, its match lies inside the compound's
								// match, it has a mis_gran, and the component has a calendar.
								boolean related = first_comp != null && second_comp_gi.getcalendar() != null && !preceding_items.isEmpty()
										&& preceding_items.get(preceding_items.size()-1) == first_comp && timex.getMatch().contains(first_comp.getMatch()) && first_comp.getmis_gran() != null;
								if (related){
								
								// Copies date fields from the component into both calendars of the
								// first part, according to what that part lacks. For day it copies
								// year, month and day of month; for month, year and month; for
								// year, only the year. Example: with mis_gran month and a
								// component dated March 2010, the first part takes year 2010 and
								// Calendar.MONTH 2.
								if (first_comp.getmis_gran().equalsIgnoreCase("day")){
									first_comp.getcalendar().set(second_comp_gi.getcalendar().get(Calendar.YEAR), second_comp_gi.getcalendar().get(Calendar.MONTH), second_comp_gi.getcalendar().get(Calendar.DAY_OF_MONTH));
									first_comp.getcalendar_nn().set(second_comp_gi.getcalendar_nn().get(Calendar.YEAR), second_comp_gi.getcalendar_nn().get(Calendar.MONTH), second_comp_gi.getcalendar_nn().get(Calendar.DAY_OF_MONTH));
								}
								else if (first_comp.getmis_gran().equalsIgnoreCase("month")){
									first_comp.getcalendar().set(Calendar.YEAR,second_comp_gi.getcalendar().get(Calendar.YEAR));
									first_comp.getcalendar().set(Calendar.MONTH,second_comp_gi.getcalendar().get(Calendar.MONTH));
									first_comp.getcalendar_nn().set(Calendar.YEAR,second_comp_gi.getcalendar_nn().get(Calendar.YEAR));
									first_comp.getcalendar_nn().set(Calendar.MONTH,second_comp_gi.getcalendar_nn().get(Calendar.MONTH));
									
								}
								else if (first_comp.getmis_gran().equalsIgnoreCase("year")){
									first_comp.getcalendar().set(Calendar.YEAR,second_comp_gi.getcalendar().get(Calendar.YEAR));
									first_comp.getcalendar_nn().set(Calendar.YEAR,second_comp_gi.getcalendar_nn().get(Calendar.YEAR));
								}
								
								results.set(results.size()-1, first_comp);
								preceding_items.set(preceding_items.size()-1, first_comp);
								// The component is then appended after the merged part, both as an
								// anchor and as a result.
								preceding_items.add(second_comp_gi);
								results.add(second_comp_gi);
								}
								else if (second_comp_gi.getMatch() != null){
									// Not merged: a component that has a match is pushed back, so
									// the main loop visits it again on its own.
									iterator.previous();
								}
								
								
							}
							else {
								iterator.previous();
							}
						}
							
					}
					else {
						iterator.previous();
					}
				}
			}

			
			else if (type.equalsIgnoreCase("period")){
				
				// How a period is anchored depends on its ref type: speaker spans from the
				// utterance time, timex from the nearest earlier anchor, and RIGHT from the item
				// that follows it.
				PeriodItem pd = new PeriodItem(currentFs,myGInt,intType,text);
				
				if (pd.getref_type().equalsIgnoreCase("speaker")){
					pd.setPeriodItemSpan(utterance_time);
					gi = pd;
					gi.setId(timex.getId());
				}
				
				else if (pd.getref_type().equalsIgnoreCase("timex")){
					boolean found = false;
					
					ListIterator<GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
					
					while (it1.hasPrevious()){
						// Example: a period of granularity month (rank 3) accepts an earlier day
						// item (rank 1) whose ref type is speaker or no_ref, but skips a year item
						// (rank 5) and any decade or century item.
						GenericTimexItem gti1 = it1.previous();
						//use the closest preceding item of no coarser granularity as anchor
						if(dimensions.get(gti1.getgran()) <= dimensions.get(pd.getgran()) && dimensions.get(gti1.getgran())<6
								&& (gti1.getref_type().equalsIgnoreCase("speaker") || gti1.getref_type().equalsIgnoreCase("no_ref"))){	
							found = true;
							pd.setPeriodItemSpan(gti1);
							break;
						}
					}

					// When no anchor qualifies, the utterance time is used instead.
					if (!found) pd.setPeriodItemSpan(utterance_time);

					gi = pd;
					gi.setId(timex.getId());
				}
				
				else if (pd.getref_type().equalsIgnoreCase("RIGHT")){
					
					// For RIGHT, the following item is the anchor only when it ends exactly where
					// the period ends. It is resolved by type and removed from the list so that it
					// is not output separately. An anchor of type date is resolved but not added
					// to preceding_items.
					if (iterator.hasNext()){
						SimpleTimexItem timex1 = iterator.next();
						InputFeatureStructure substructure = timex1.getFS();
						GenericTimexItem gti = new GenericTimexItem();
						
						if (substructure.getEnd() == currentFs.getEnd()){
							int intTipo = substructure.getType();
							String tipo = myGInt.getTypeName(intTipo);

							if (tipo.equalsIgnoreCase("absolute_time")){
								gti = new Date(substructure, myGInt, intTipo,tipo,text,mappings);
								gti.setId(timex1.getId());
								preceding_items.add(gti);	
								iterator.remove();
							}

							else if (tipo.equalsIgnoreCase("offset")){
								gti = OffsetFeatureStructureToItem(text,myGInt,substructure,intTipo,preceding_items);
								gti.setId(timex1.getId());
								preceding_items.add(gti);
								iterator.remove();
							}

							else if (tipo.equalsIgnoreCase("relative_offset")){
								if (mapping.get(timex1) != null){
									gti = RelativeOffsetFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items,mapping.get(timex1));
	
								}
								else {
									gti = RelativeOffsetFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items);
								}
								
								gti.setId(timex1.getId());
								preceding_items.add(gti);
								iterator.remove();
							}
							
							else if (tipo.equalsIgnoreCase("relative_time")){
								if (mapping.get(timex1) != null){
									gti = RelativeTimeFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items,mapping.get(timex1));
									
								}
								else {
									gti = RelativeTimeFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items);
								}
									
								gti.setId(timex1.getId());
								preceding_items.add(gti);
								iterator.remove();
							}
								
								
							else if (tipo.equalsIgnoreCase("date")){
								gti = new Date(substructure, myGInt, intTipo,tipo,text,mappings);
								gti.setId(timex1.getId());
								gti.setgran("day");
								
								iterator.remove();
							}

								// After the anchor, a second period can join the first. It must
								// start two characters past the anchor's end and have ref type
								// RIGHT and direction ENDING; the pair then becomes one
								// double-bound period from the first period's start to the
								// second's end, anchored on both resolved items.
								if (iterator.hasNext()){
									SimpleTimexItem timex2 = iterator.next();
									InputFeatureStructure substructure1 = timex2.getFS();
									if (myGInt.getTypeName(substructure1.getType()).equalsIgnoreCase("period")){
										if (substructure1.getStart() == substructure.getEnd() + 2){
											PeriodItem pd1 = new PeriodItem(substructure1,myGInt,substructure1.getType(),text);
											
											if (pd1.getref_type().equalsIgnoreCase("RIGHT") && pd1.getanchor_dir().equalsIgnoreCase("ENDING")){
												SimpleTimexItem timex3 = iterator.next();
												
												InputFeatureStructure substructure2 = timex3.getFS();
												GenericTimexItem gti1 = new GenericTimexItem();
												if (substructure2.getEnd() == substructure1.getEnd()){
										
													int intTipo1 = substructure2.getType();
													String tipo1 = myGInt.getTypeName(intTipo1);
  							
													if (tipo1.equalsIgnoreCase("absolute_time")){
														gti1 = new Date(substructure2, myGInt, intTipo1,tipo1,text,mappings);
														gti1.setId(timex3.getId());
														preceding_items.add(gti1);	
														iterator.remove();
													}

													else if (tipo1.equalsIgnoreCase("offset")){
														gti1 = OffsetFeatureStructureToItem(text,myGInt,substructure2,intTipo1,preceding_items);
														gti1.setId(timex3.getId());
														preceding_items.add(gti1);
														iterator.remove();
													}
													
													else if (tipo1.equalsIgnoreCase("relative_offset")){
														if (mapping.get(timex3) != null){
															gti1 = RelativeOffsetFeatureStructureToItem(text, myGInt, substructure2, intTipo1, preceding_items,mapping.get(timex3));
								
														}
														else {
															gti1 = RelativeOffsetFeatureStructureToItem(text, myGInt, substructure2, intTipo1, preceding_items);
														}
														
														gti1.setId(timex3.getId());
														preceding_items.add(gti1);
														iterator.remove();
													}

													else if (tipo1.equalsIgnoreCase("relative_time")){
														if (mapping.get(timex3) != null){
															gti1 = RelativeTimeFeatureStructureToItem(text, myGInt, substructure2, intTipo1, preceding_items,mapping.get(timex3));
															
														}
														else {
															gti1 = RelativeTimeFeatureStructureToItem(text, myGInt, substructure2, intTipo1, preceding_items);
														}
														gti1.setId(timex3.getId());
														preceding_items.add(gti1);
														iterator.remove();
													}

													else if (tipo1.equalsIgnoreCase("date")){
														gti1 = new Date(substructure2, myGInt, intTipo1,tipo1,text,mappings);
														gti1.setId(timex3.getId());
														gti1.setgran("day");
														
														iterator.remove();
													}
												
							
													// The second period object becomes the output. Its
													// start and match are widened back to the first
													// period's start, and it takes the first period's
													// mod.
													pd1.setPosFrom(pd.getPosFrom());
													pd1.setMatch(text.substring(pd.getPosFrom(),pd1.getPosTo()+1));
													pd1.setbounding("double_bound");
													pd1.setmod(pd.getmod());
						
													// The last argument is 2 only when the two anchors
													// differ in subtype and the second one is a date or
													// absolute_time; otherwise it is 0.
													if (!gti.getsubtype().equalsIgnoreCase(gti1.getsubtype())){
														if (!gti1.getsubtype().equalsIgnoreCase("date")
																&& !gti1.getsubtype().equalsIgnoreCase("absolute_time")){
															pd1.setPeriodItemTwoAnchors(gti,gti1,0);
														}
														else {
															pd1.setPeriodItemTwoAnchors(gti,gti1,2);
														}
													}
													else {
														pd1.setPeriodItemTwoAnchors(gti,gti1,0);
													}
								
													gi = pd1;
													gi.setId(timex.getId());
										
												}
											}
											else {
												// The following period does not join, so it is
												// pushed back and the first period is anchored on
												// gti and the utterance time alone.
												iterator.previous(); //TODO: check this for consistency
												pd.setPeriodItemAnchor(gti,utterance_time);
												gi = pd;
												gi.setId(timex.getId());
											}
										}
										else{
											iterator.previous(); 
											pd.setPeriodItemAnchor(gti,utterance_time);
											gi = pd;
											gi.setId(timex.getId());
										}
									}
									else {
									iterator.previous(); 
									pd.setPeriodItemAnchor(gti,utterance_time); //TODO: update this accordingly for spanning intervals!!! 
									gi = pd;
									gi.setId(timex.getId());
									}	
								}
								else{
									// No item follows the anchor, so the period is anchored on gti
									// and the utterance time.
									pd.setPeriodItemAnchor(gti,utterance_time);
									gi = pd;
									gi.setId(timex.getId());
								}
						}
						else {
							// The following item ends elsewhere, so it is not this period's
							// anchor. It is pushed back, and gi is left unset for this period.
							iterator.previous(); //TODO: check this for consistency
						}
					}
				}
				
				else if (pd.getref_type().equalsIgnoreCase("LEFT"));
					//TODO: do you mean backward???
			}

			
			else if (type.equalsIgnoreCase("duration")){
				// Durations and time sets need no anchor and are built from the structure alone;
				// time sets also use the word mappings.
				gi = new DurationItem(currentFs,myGInt,intType,text);
				gi.setId(timex.getId());
				gi.expelSignal();
			}

			
			else if (type.equalsIgnoreCase("time_set")){
				TimeSetItem ts = new TimeSetItem(currentFs,myGInt,intType,text,mappings);
				ts.setTimeSetItem();
				gi = ts;
				gi.setId(timex.getId());
			}

			
			else if (type.equalsIgnoreCase("fuzzy_timex")){
				// Fuzzy expressions follow the same anchor rules as periods. Like durations, time
				// sets and periods, they are not added to preceding_items, so nothing later
				// anchors to them.
				gi = FuzzyTimexFeatureStructureToItem(text,myGInt,currentFs,intType,preceding_items); 
				gi.setId(timex.getId());
				gi.expelSignal();
			}
			
			else if (type.equalsIgnoreCase("left_bound")){
				
				// A left bound joins a following period that starts at most two characters after
				// the bound's end (bound end 9, period start 11) and has ref type RIGHT and
				// direction ENDING. The item after that period must end where the period ends to
				// serve as its anchor. The result is one double-bound period running from the
				// bound's start to the period's end, with its range set between the bound and the
				// anchor.
				Left_Bound lb = new Left_Bound(currentFs,myGInt,intType,text);

				if (iterator.hasNext()){
					SimpleTimexItem timex1 = iterator.next();
					InputFeatureStructure structure = timex1.getFS();
					if (structure.getStart()-currentFs.getEnd() <= 2 && myGInt.getTypeName(structure.getType()).equalsIgnoreCase("period")){
					
						PeriodItem pd = new PeriodItem(structure,myGInt,structure.getType(),text);
					
						if (pd.getref_type().equalsIgnoreCase("RIGHT") && pd.getanchor_dir().equalsIgnoreCase("ENDING")){
							
							// A RIGHT/ENDING period right after a left bound is joined only when
							// its anchor follows; otherwise the period is handled on its own.
							if (!iterator.hasNext()){
								iterator.previous();
								continue;
							}
							SimpleTimexItem timex2 = iterator.next();
							InputFeatureStructure substructure = timex2.getFS();
							GenericTimexItem gti = new GenericTimexItem();
												
							// Only absolute_time, relative_time and date anchors are resolved and
							// removed here; any other anchor type leaves gti as the blank item
							// created above.
							if (substructure.getEnd() == structure.getEnd()){
								int intTipo = substructure.getType();
								String tipo = myGInt.getTypeName(intTipo);
	
								if (tipo.equalsIgnoreCase("absolute_time")){
									gti = new Date(substructure,myGInt,intTipo,tipo,text,mappings);
									
									gti.setId(timex2.getId());
									preceding_items.add(gti);	
									iterator.remove();
								}
										
								else if (tipo.equalsIgnoreCase("relative_time")){
									if (mapping.get(timex2) != null){
										gti = RelativeTimeFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items,mapping.get(timex2));
										
									}
									else {
										gti = RelativeTimeFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items);
										
									}
									gti.setId(timex2.getId());
									preceding_items.add(gti);
									iterator.remove();
								}
						                               
								else if (tipo.equalsIgnoreCase("date")){
									gti = new Date(substructure, myGInt, intTipo,tipo,text,mappings);
									gti.setId(timex2.getId());
									gti.setgran("day");
						
									iterator.remove();
								}
								
								pd.setPosFrom(lb.getPosFrom());
								pd.setMatch(text.substring(lb.getPosFrom(),pd.getPosTo()+1));
								pd.setbounding("double_bound");
											
								pd.setPeriodItemRange(lb,gti);
											
								gi = pd;
								// The joined period keeps the id of the left bound, not that of
								// the period.
								gi.setId(timex.getId());
								
							}
						}
						else {
							// The period is not RIGHT with direction ENDING, so it is pushed back
							// for its own turn.
							iterator.previous();
						}
					}
					else {
						iterator.previous();
					}					
				}
			}			
		
			// Main-loop items reach the result only here, so their order follows the visiting
			// order. Compound components are added earlier, inside their own branch.
			if (gi.getMatch() != null) results.add(gi);
		}
		return results;
	}
	
	/**
	 * Same dispatch as the overload above, but it never consults an event mapping, so relative
	 * offsets and relative times always go to the event-free resolvers. The four-argument
	 * normalizeTimex3 reaches it through the private resolution methods.
	 */
	private Collection<? extends GenericTimexItem> extractItemsFromString(
			ArrayList<SimpleTimexItem> items, String text2) throws Exception {
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();
		ArrayList<GenericTimexItem> preceding_items = new ArrayList<GenericTimexItem>();
		
		
		ListIterator<SimpleTimexItem> iterator = items.listIterator();
		
		while (iterator.hasNext()){

			SimpleTimexItem timex = iterator.next();

			GenericTimexItem gi = new GenericTimexItem();
			InputFeatureStructure currentFs = timex.getFS();
			int intType = currentFs.getType();
			String type = myGInt.getTypeName(intType);
						
			if (type.equalsIgnoreCase("absolute_time")){
				gi = new Date(currentFs, myGInt, intType,type,text,mappings);
				gi.setId(timex.getId());
				gi.expelSignal();
			
				if (gi.getcalendar()!=null){
					preceding_items.add(gi);
				}
			}

			else if (type.equalsIgnoreCase("offset")){
				gi = OffsetFeatureStructureToItem(text,myGInt,currentFs,intType,preceding_items);
				gi.setId(timex.getId());
				gi.expelSignal();
				preceding_items.add(gi);
			}

			else if (type.equalsIgnoreCase("relative_offset")){
				// The event-free resolver is always used here, whatever event mentions exist.
				gi = RelativeOffsetFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items);
				gi.setId(timex.getId());
				gi.expelSignal();
				preceding_items.add(gi);
			}

			else if (type.equalsIgnoreCase("relative_time")){
				if (iterator.hasNext()){
					SimpleTimexItem timex1 = iterator.next();
					
					InputFeatureStructure substructure = timex1.getFS();
					if (!myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("absolute_time")
							&& !myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("offset")
							&& !myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("relative_offset")
							&& !myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("relative_time")
							|| substructure.getStart() < substructure.getEnd() + 3){
						
						iterator.previous();
						// Resolved from currentFs, the relative time itself; the peeked item was
						// pushed back and is visited next.
						gi = RelativeTimeFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items);
						
						
						gi.setId(timex.getId());
						gi.expelSignal();
						preceding_items.add(gi);
					}
				}
				
				else {
					gi = RelativeTimeFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items);
				
					gi.setId(timex.getId());
					gi.expelSignal();
					preceding_items.add(gi);
				}
					
			}
							
			else if (type.equalsIgnoreCase("date")){
				// Once extractUtteranceTime has found a document date, that date and any date
				// starting at or before its end are not normalized again.
				if (utterance_time.getMatch() == null 
						|| (currentFs.getStart() > utterance_time.getPosTo())){
	
					gi = new Date(currentFs, myGInt,intType,type,text,mappings);
					gi.setId(timex.getId());
					gi.expelSignal();
					gi.setgran("day");
		
					preceding_items.add(gi);
				}
			}
			
			else if (type.equalsIgnoreCase("compound_timex")){
				//merge the compound timex with its component that ends at the same position
				System.err.println("FOUND COMPOUND TIMEX: " + timex.getMatch());
				if (iterator.hasNext()){
					SimpleTimexItem following = iterator.next();
					if (following.getPosTo() == timex.getPosTo()){
						if (myGInt.getTypeName(following.getFS().getType()).equalsIgnoreCase("period")){
							iterator.remove();
							if (!iterator.hasNext()) continue;
							SimpleTimexItem second_comp = iterator.next();
							if (second_comp.getPosTo() == timex.getPosTo()){
								GenericTimexItem second_comp_gi = new GenericTimexItem();
								InputFeatureStructure second_compFs = second_comp.getFS();
								int second_compintType = second_compFs.getType();
								String second_comptype = myGInt.getTypeName(second_compintType);
								
								if (second_comptype.equalsIgnoreCase("absolute_time")){
									second_comp_gi = new Date(second_compFs, myGInt,second_compintType,second_comptype,text,mappings);
									second_comp_gi.setId(timex.getId());
									second_comp_gi.expelSignal();
								}
								else if (second_comptype.equalsIgnoreCase("offset")){
									second_comp_gi = OffsetFeatureStructureToItem(text,myGInt,second_compFs,second_compintType,preceding_items);
									second_comp_gi.setId(timex.getId());
									second_comp_gi.expelSignal();
								}
								else if (second_comptype.equalsIgnoreCase("relative_offset")){
									second_comp_gi = RelativeOffsetFeatureStructureToItem(text, myGInt, second_compFs, second_compintType, preceding_items);
									second_comp_gi.setId(timex.getId());
									second_comp_gi.expelSignal();
								}
									
								else if (second_comptype.equalsIgnoreCase("relative_time")){
									// As with the other component types, the id comes from the
									// compound.
									second_comp_gi = RelativeTimeFeatureStructureToItem(text, myGInt, second_compFs, second_compintType, preceding_items);
									second_comp_gi.setId(timex.getId());
									second_comp_gi.expelSignal();
								}
								else {
									iterator.previous();
								}
								
								//now merge the second part into the previous item according to its granularity. Overwrite, too, in results and in preceding_items.
								GenericTimexItem first_comp = results.isEmpty() ? null : results.get(results.size()-1);
								boolean related = first_comp != null && second_comp_gi.getcalendar() != null && !preceding_items.isEmpty()
										&& preceding_items.get(preceding_items.size()-1) == first_comp && timex.getMatch().contains(first_comp.getMatch()) && first_comp.getmis_gran() != null;
								if (related){
								
								if (first_comp.getmis_gran().equalsIgnoreCase("day")){
									first_comp.getcalendar().set(second_comp_gi.getcalendar().get(Calendar.YEAR), second_comp_gi.getcalendar().get(Calendar.MONTH), second_comp_gi.getcalendar().get(Calendar.DAY_OF_MONTH));
									first_comp.getcalendar_nn().set(second_comp_gi.getcalendar_nn().get(Calendar.YEAR), second_comp_gi.getcalendar_nn().get(Calendar.MONTH), second_comp_gi.getcalendar_nn().get(Calendar.DAY_OF_MONTH));
								}
								else if (first_comp.getmis_gran().equalsIgnoreCase("month")){
									first_comp.getcalendar().set(Calendar.YEAR,second_comp_gi.getcalendar().get(Calendar.YEAR));
									first_comp.getcalendar().set(Calendar.MONTH,second_comp_gi.getcalendar().get(Calendar.MONTH));
									first_comp.getcalendar_nn().set(Calendar.YEAR,second_comp_gi.getcalendar_nn().get(Calendar.YEAR));
									first_comp.getcalendar_nn().set(Calendar.MONTH,second_comp_gi.getcalendar_nn().get(Calendar.MONTH));
									
								}
								else if (first_comp.getmis_gran().equalsIgnoreCase("year")){
									first_comp.getcalendar().set(Calendar.YEAR,second_comp_gi.getcalendar().get(Calendar.YEAR));
									first_comp.getcalendar_nn().set(Calendar.YEAR,second_comp_gi.getcalendar_nn().get(Calendar.YEAR));
								}
								
								results.set(results.size()-1, first_comp);
								preceding_items.set(preceding_items.size()-1, first_comp);
								preceding_items.add(second_comp_gi);
								results.add(second_comp_gi);
								}
								else if (second_comp_gi.getMatch() != null){
									iterator.previous();
								}
								
								
							}
							else {
								iterator.previous();
							}
						}
							
					}
					else {
						iterator.previous();
					}
				}
			}

			
			else if (type.equalsIgnoreCase("period")){
				
				PeriodItem pd = new PeriodItem(currentFs,myGInt,intType,text);
				
				if (pd.getref_type().equalsIgnoreCase("speaker")){
					pd.setPeriodItemSpan(utterance_time);
					gi = pd;
					gi.setId(timex.getId());
				}
				
				else if (pd.getref_type().equalsIgnoreCase("timex")){
					boolean found = false;
					
					ListIterator<GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
					
					while (it1.hasPrevious()){
						GenericTimexItem gti1 = it1.previous();
						//use the closest preceding item of no coarser granularity as anchor
						if(dimensions.get(gti1.getgran()) <= dimensions.get(pd.getgran()) && dimensions.get(gti1.getgran())<6
								&& (gti1.getref_type().equalsIgnoreCase("speaker") || gti1.getref_type().equalsIgnoreCase("no_ref"))){	
							found = true;
							pd.setPeriodItemSpan(gti1);
							break;
						}
					}

					// The fallback is the utterance time, which on this path may be a date found
					// in the text rather than the creation date.
					if (!found) pd.setPeriodItemSpan(utterance_time);

					gi = pd;
					gi.setId(timex.getId());
				}
				
				else if (pd.getref_type().equalsIgnoreCase("RIGHT")){
					
					if (iterator.hasNext()){
						SimpleTimexItem timex1 = iterator.next();
						InputFeatureStructure substructure = timex1.getFS();
						GenericTimexItem gti = new GenericTimexItem();
						
						// The anchor must end at the period's end offset; otherwise it is pushed
						// back further down.
						if (substructure.getEnd() == currentFs.getEnd()){
							int intTipo = substructure.getType();
							String tipo = myGInt.getTypeName(intTipo);

							if (tipo.equalsIgnoreCase("absolute_time")){
								gti = new Date(substructure, myGInt, intTipo,tipo,text,mappings);
								gti.setId(timex1.getId());
								preceding_items.add(gti);	
								iterator.remove();
							}

							else if (tipo.equalsIgnoreCase("offset")){
								gti = OffsetFeatureStructureToItem(text,myGInt,substructure,intTipo,preceding_items);
								gti.setId(timex1.getId());
								preceding_items.add(gti);
								iterator.remove();
							}

							else if (tipo.equalsIgnoreCase("relative_offset")){
								gti = RelativeOffsetFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items);
								gti.setId(timex1.getId());
								preceding_items.add(gti);
								iterator.remove();
							}
							
							else if (tipo.equalsIgnoreCase("relative_time")){
								gti = RelativeTimeFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items);
								gti.setId(timex1.getId());
								preceding_items.add(gti);
								iterator.remove();
							}
								
								
							else if (tipo.equalsIgnoreCase("date")){
								gti = new Date(substructure, myGInt, intTipo,tipo,text,mappings);
								gti.setId(timex1.getId());
								gti.setgran("day");
								
								iterator.remove();
							}

								if (iterator.hasNext()){
									SimpleTimexItem timex2 = iterator.next();
									InputFeatureStructure substructure1 = timex2.getFS();
									if (myGInt.getTypeName(substructure1.getType()).equalsIgnoreCase("period")){
										// The gap must be exactly two characters: an anchor ending
										// at 15 joins only with a period starting at 17.
										if (substructure1.getStart() == substructure.getEnd() + 2){
											PeriodItem pd1 = new PeriodItem(substructure1,myGInt,substructure1.getType(),text);
											
											if (pd1.getref_type().equalsIgnoreCase("RIGHT") && pd1.getanchor_dir().equalsIgnoreCase("ENDING")){
												SimpleTimexItem timex3 = iterator.next();
												
												InputFeatureStructure substructure2 = timex3.getFS();
												GenericTimexItem gti1 = new GenericTimexItem();
												if (substructure2.getEnd() == substructure1.getEnd()){
										
													int intTipo1 = substructure2.getType();
													String tipo1 = myGInt.getTypeName(intTipo1);
  							
													if (tipo1.equalsIgnoreCase("absolute_time")){
														gti1 = new Date(substructure2, myGInt, intTipo1,tipo1,text,mappings);
														gti1.setId(timex3.getId());
														preceding_items.add(gti1);	
														iterator.remove();
													}

													else if (tipo1.equalsIgnoreCase("offset")){
														gti1 = OffsetFeatureStructureToItem(text,myGInt,substructure2,intTipo1,preceding_items);
														gti1.setId(timex3.getId());
														preceding_items.add(gti1);
														iterator.remove();
													}
													
													else if (tipo1.equalsIgnoreCase("relative_offset")){
														// The mappings file is found only as
														// "<dir>/<language>.txt", compared without case on
														// the full path string; init builds it from the
														// locale argument and also stores that locale in
														// the static field.
														gti1 = RelativeOffsetFeatureStructureToItem(text, myGInt, substructure2, intTipo1, preceding_items);
														gti1.setId(timex3.getId());
														preceding_items.add(gti1);
														iterator.remove();
													}

													else if (tipo1.equalsIgnoreCase("relative_time")){
														gti1 = RelativeTimeFeatureStructureToItem(text, myGInt, substructure2, intTipo1, preceding_items);
														gti1.setId(timex3.getId());
														preceding_items.add(gti1);
														iterator.remove();
													}

													else if (tipo1.equalsIgnoreCase("date")){
														gti1 = new Date(substructure2, myGInt, intTipo1,tipo1,text,mappings);
														gti1.setId(timex3.getId());
														gti1.setgran("day");
														
														iterator.remove();
													}
												
							
													pd1.setPosFrom(pd.getPosFrom());
													pd1.setMatch(text.substring(pd.getPosFrom(),pd1.getPosTo()+1));
													pd1.setbounding("double_bound");
													pd1.setmod(pd.getmod());
						
													if (!gti.getsubtype().equalsIgnoreCase(gti1.getsubtype())){
														if (!gti1.getsubtype().equalsIgnoreCase("date")
																&& !gti1.getsubtype().equalsIgnoreCase("absolute_time")){
															pd1.setPeriodItemTwoAnchors(gti,gti1,0);
														}
														else {
															pd1.setPeriodItemTwoAnchors(gti,gti1,2);
														}
													}
													else {
														pd1.setPeriodItemTwoAnchors(gti,gti1,0);
													}
								
													gi = pd1;
													gi.setId(timex.getId());
										
												}
											}
											else {
												iterator.previous(); 
												pd.setPeriodItemAnchor(gti,utterance_time);
												gi = pd;
												gi.setId(timex.getId());
											}
										}
										else{
											iterator.previous(); 
											pd.setPeriodItemAnchor(gti,utterance_time);
											gi = pd;
											gi.setId(timex.getId());
										}
									}
									else {
									iterator.previous(); 
									pd.setPeriodItemAnchor(gti,utterance_time); //TODO: update this accordingly for spanning intervals!!! 
									gi = pd;
									gi.setId(timex.getId());
									}	
								}
								else{
									pd.setPeriodItemAnchor(gti,utterance_time);
									gi = pd;
									gi.setId(timex.getId());
								}
						}
						else {
							iterator.previous(); 
						}
					}
				}
				
				else if (pd.getref_type().equalsIgnoreCase("LEFT"));
					//TODO: do you mean backward???
			}

			
			else if (type.equalsIgnoreCase("duration")){
				gi = new DurationItem(currentFs,myGInt,intType,text);
				gi.setId(timex.getId());
				gi.expelSignal();
			}

			
			else if (type.equalsIgnoreCase("time_set")){
				TimeSetItem ts = new TimeSetItem(currentFs,myGInt,intType,text,mappings);
				ts.setTimeSetItem();
				gi = ts;
				gi.setId(timex.getId());
			}

			
			else if (type.equalsIgnoreCase("fuzzy_timex")){
				gi = FuzzyTimexFeatureStructureToItem(text,myGInt,currentFs,intType,preceding_items); 
				gi.setId(timex.getId());
				gi.expelSignal();
			}
			
			else if (type.equalsIgnoreCase("left_bound")){
				
				Left_Bound lb = new Left_Bound(currentFs,myGInt,intType,text);

				if (iterator.hasNext()){
					SimpleTimexItem timex1 = iterator.next();
					InputFeatureStructure structure = timex1.getFS();
					// The subtraction also admits overlap: any period starting no more than two
					// characters after the bound's end passes, including one that starts before
					// that end.
					if (structure.getStart()-currentFs.getEnd() <= 2 && myGInt.getTypeName(structure.getType()).equalsIgnoreCase("period")){
					
						PeriodItem pd = new PeriodItem(structure,myGInt,structure.getType(),text);
					
						if (pd.getref_type().equalsIgnoreCase("RIGHT") && pd.getanchor_dir().equalsIgnoreCase("ENDING")){
							
							if (!iterator.hasNext()){
								iterator.previous();
								continue;
							}
							SimpleTimexItem timex2 = iterator.next();
							InputFeatureStructure substructure = timex2.getFS();
							GenericTimexItem gti = new GenericTimexItem();
												
							if (substructure.getEnd() == structure.getEnd()){
								int intTipo = substructure.getType();
								String tipo = myGInt.getTypeName(intTipo);
	
								if (tipo.equalsIgnoreCase("absolute_time")){
									gti = new Date(substructure,myGInt,intTipo,tipo,text,mappings);
									
									gti.setId(timex2.getId());
									preceding_items.add(gti);	
									iterator.remove();
								}
										
								else if (tipo.equalsIgnoreCase("relative_time")){
									gti = RelativeTimeFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items);
									
									gti.setId(timex2.getId());
									preceding_items.add(gti);
									iterator.remove();
								}
						                               
								else if (tipo.equalsIgnoreCase("date")){
									gti = new Date(substructure, myGInt, intTipo,tipo,text,mappings);
									gti.setId(timex2.getId());
									gti.setgran("day");
						
									iterator.remove();
								}
								
								pd.setPosFrom(lb.getPosFrom());
								pd.setMatch(text.substring(lb.getPosFrom(),pd.getPosTo()+1));
								pd.setbounding("double_bound");
											
								// The range runs from the left bound to the resolved anchor gti.
								pd.setPeriodItemRange(lb,gti);
											
								gi = pd;
								gi.setId(timex.getId());
								
							}
						}
						else {
							iterator.previous();
						}
					}
					else {
						iterator.previous();
					}					
				}
			}			
		
			if (gi.getMatch() != null) results.add(gi);
		}
		return results;
	}
	
	
	/**
	 * Event-aware entry point. It splits content_items into timexes and event mentions, drops
	 * every other annotation type, resolves the timexes over the whole text or per sentence, and
	 * returns the events together with the resolved timexes in one sorted list. Any exception is
	 * printed and the list is returned as it stands, which is still empty if resolution itself
	 * failed.
	 */
	public ArrayList<AnnotationItem> normalizeTimex3(boolean searchDCT, boolean sentenceResolution, java.util.Date creation_date,ArrayList<AnnotationItem> content_items, HashMap<SimpleTimexItem,EventMentionItem> content_mapping){
	
		ArrayList<AnnotationItem> new_items = new ArrayList<AnnotationItem>();
		
		try{
			
			ArrayList<SimpleTimexItem> unnormalized = new ArrayList<SimpleTimexItem>();
			ArrayList<EventMentionItem> events = new ArrayList<EventMentionItem>();
			
			for (AnnotationItem item : content_items){
				if (item instanceof SimpleTimexItem){
					unnormalized.add((SimpleTimexItem)item);
				}
				else if (item instanceof EventMentionItem){
					events.add((EventMentionItem)item);
				}
			}
			
			// extractItemsFromString pairs items with their neighbours through next and previous,
			// so the natural ordering applied here decides which items are paired.
			Collections.sort(unnormalized);
			System.err.println("Size of SimpleTimexItem list: " + unnormalized.size());
			
			ArrayList<GenericTimexItem> normalized = new ArrayList<GenericTimexItem>();
			
			if (sentenceResolution){
				normalized = getSentenceNormalized_Timex3(searchDCT,creation_date,unnormalized,content_mapping);
			}
			else{
				normalized = getNormalized_Timex3(searchDCT,creation_date,unnormalized,content_mapping);
			}
			
			
			// Events are returned as the same objects; only timexes are replaced by their resolved
			// forms before the combined sort.
			new_items.addAll(events);
			
			new_items.addAll(normalized);
			
			Collections.sort(new_items);
			return new_items;
		
		}
		catch(Exception e) {
				e.printStackTrace();
			}

			return new_items;
	}
	
	
	/**
	 * Offsets with ref type speaker or RIGHT are computed from the utterance time. Offsets with
	 * ref type timex use the nearest earlier anchor whose rank is at most the offset's rank and
	 * below 6 and whose ref type is speaker or no_ref, falling back to the utterance time. Any
	 * other ref type returns the blank Date built first.
	 */
	private GenericTimexItem OffsetFeatureStructureToItem(String text,
			GrammarInterpreter myGInt, InputFeatureStructure currentFs,
			int intType, ArrayList<GenericTimexItem> preceding_items) throws Exception {
		Offset oi = new Offset(currentFs,myGInt,intType,text);
		GenericTimexItem gi = new Date();
		if (oi.getref_type().equalsIgnoreCase("speaker")){
			gi = new Date(utterance_time, oi,mappings, locale);
		}
		else {
			if (oi.getref_type().equalsIgnoreCase("timex")){
			
				boolean found = false;
			
				ListIterator<GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
				while (it1.hasPrevious()){
					GenericTimexItem gti1 = it1.previous();
					if(dimensions.get(gti1.getgran()) <= dimensions.get(oi.getgran()) && dimensions.get(gti1.getgran())<6
							&& (gti1.getref_type().equalsIgnoreCase("speaker") || gti1.getref_type().equalsIgnoreCase("no_ref"))){	
						found = true;
						gi = new Date(gti1, oi,mappings,locale);
						break;
						}
				}
			
				if (!found) gi = new Date(utterance_time, oi,mappings,locale);
			}
			else if (oi.getref_type().equalsIgnoreCase("RIGHT")){
				gi = new Date(utterance_time, oi,mappings,locale);
			}
		}
	    						
		return gi;
	}

	
	/**
	 * Unlike offsets, this uses a strict comparison against the missing granularity: with mis_gran
	 * month (rank 3), a day anchor (rank 1) qualifies but another month anchor (rank 3) does not.
	 * The event is passed to every Date built here, and ref types other than speaker and timex
	 * return the blank Date.
	 */
	private GenericTimexItem RelativeOffsetFeatureStructureToItem(String text,
			GrammarInterpreter myGInt, InputFeatureStructure currentFs,
			int intType, ArrayList<GenericTimexItem> preceding_items,EventMentionItem event) throws Exception {
		Relative_Offset roi = new Relative_Offset(currentFs,myGInt,intType,text);
		GenericTimexItem gi = new Date();
		if (roi.getref_type().equalsIgnoreCase("speaker")){
			gi = new Date(utterance_time, roi,mappings, locale,event);
		}
		else {
			if (roi.getref_type().equalsIgnoreCase("timex")){

				boolean found = false;

				ListIterator<GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
				while (it1.hasPrevious()){
					GenericTimexItem ati1 = it1.previous();
					if(dimensions.get(ati1.getgran()) < dimensions.get(roi.getmis_gran()) && dimensions.get(ati1.getgran())<6
							&& (ati1.getref_type().equalsIgnoreCase("speaker") || ati1.getref_type().equalsIgnoreCase("no_ref"))){	
						found = true;
						gi = new Date(ati1, roi,mappings,locale,event);
						break;
					}
				}

			if (!found) gi = new Date(utterance_time, roi,mappings, locale,event);
			}
		}
		return gi; 
	}

	/**
	 * Same resolution as the overload above, without an event mention.
	 */
	private GenericTimexItem RelativeOffsetFeatureStructureToItem(String text,
			GrammarInterpreter myGInt, InputFeatureStructure currentFs,
			int intType, ArrayList<GenericTimexItem> preceding_items) throws Exception {
		Relative_Offset roi = new Relative_Offset(currentFs,myGInt,intType,text);
		GenericTimexItem gi = new Date();
		if (roi.getref_type().equalsIgnoreCase("speaker")){
			gi = new Date(utterance_time, roi,mappings, locale);
		}
		else {
			if (roi.getref_type().equalsIgnoreCase("timex")){

				boolean found = false;

				ListIterator<GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
				while (it1.hasPrevious()){
					GenericTimexItem ati1 = it1.previous();
					if(dimensions.get(ati1.getgran()) < dimensions.get(roi.getmis_gran()) && dimensions.get(ati1.getgran())<6
							&& (ati1.getref_type().equalsIgnoreCase("speaker") || ati1.getref_type().equalsIgnoreCase("no_ref"))){	
						found = true;
						gi = new Date(ati1, roi,mappings,locale);
						break;
					}
				}

			if (!found) gi = new Date(utterance_time, roi,mappings, locale);
			}
		}
		return gi; 
	}
	
	/**
	 * Any earlier item qualifies whatever its ref type, as long as its rank is at most the rank of
	 * mis_gran and below 6. For mis_gran year (rank 5), an earlier month item (rank 3) qualifies,
	 * while a decade item (rank 6) never does. Without such an item, the utterance time is the
	 * anchor.
	 */
	private GenericTimexItem RelativeTimeFeatureStructureToItem(String text,
			GrammarInterpreter myGInt, InputFeatureStructure currentFs,
			int intType, ArrayList<GenericTimexItem> preceding_items,EventMentionItem event) throws Exception {
		Relative_time rti = new Relative_time(currentFs,myGInt,intType,text);
		GenericTimexItem gi = new Date();

		boolean found = false;

		ListIterator<GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
		while (it1.hasPrevious()){
			GenericTimexItem ati1 = it1.previous();
			if(dimensions.get(ati1.getgran()) <= dimensions.get(rti.getmis_gran()) && dimensions.get(ati1.getgran())<6){
				
				found = true;
				gi = new Date(ati1, rti,mappings,locale,event);
				break;
			}
		}
		if (!found) gi = new Date(utterance_time, rti,mappings, locale,event);
		return gi; 
	}
	
	/**
	 * Event-free counterpart of the method above, with the same anchor rule.
	 */
	private GenericTimexItem RelativeTimeFeatureStructureToItem(String text,
			GrammarInterpreter myGInt, InputFeatureStructure currentFs,
			int intType, ArrayList<GenericTimexItem> preceding_items) throws Exception {
		Relative_time rti = new Relative_time(currentFs,myGInt,intType,text);
		GenericTimexItem gi = new Date();

		boolean found = false;

		ListIterator<GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
		while (it1.hasPrevious()){
			GenericTimexItem ati1 = it1.previous();
			if(dimensions.get(ati1.getgran()) <= dimensions.get(rti.getmis_gran()) && dimensions.get(ati1.getgran())<6){
				
				found = true;
				gi = new Date(ati1, rti,mappings,locale);
				break;
			}
		}
		if (!found) gi = new Date(utterance_time, rti,mappings, locale);
		return gi; 
	}

	/**
	 * speaker anchors on the utterance time; timex anchors on the nearest earlier suitable item,
	 * or on the utterance time if there is none. Any other ref type returns a blank Date instead
	 * of the fuzzy item.
	 */
	private GenericTimexItem FuzzyTimexFeatureStructureToItem(
			String text, GrammarInterpreter myGInt,
			InputFeatureStructure currentFs, int intType, ArrayList<GenericTimexItem> preceding_items) throws Exception {
		FuzzyTimexItem ft = new FuzzyTimexItem(currentFs,myGInt,intType,text);
		GenericTimexItem gi = new Date();
		if (ft.getref_type().equalsIgnoreCase("speaker")){
			ft.setFuzzyTimexItem(utterance_time);
			gi = ft;
		}
		else if (ft.getref_type().equalsIgnoreCase("timex")){
			boolean found = false;
			ListIterator<GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
			while (it1.hasPrevious()){
				GenericTimexItem gti1 = it1.previous();

				if(dimensions.get(gti1.getgran()) <= dimensions.get(ft.getgran()) && dimensions.get(gti1.getgran())<6
						&& (gti1.getref_type().equalsIgnoreCase("speaker") || gti1.getref_type().equalsIgnoreCase("no_ref"))){	
					found = true;
					ft.setFuzzyTimexItem(gti1);
					gi = ft;
					break;
				}
			}
			
			if (!found){
				ft.setFuzzyTimexItem(utterance_time);
				gi = ft;
			}
		}
		return gi;
	}


	/**
	 * Must be called before the event-aware sentence resolution runs; the map is stored as given.
	 */
	public void setSentenceMapping(
			HashMap<AbstractSentenceItem, ArrayList<AnnotationItem>> sentenceMap) {
		this.sentenceMap = sentenceMap;
	}


	/**
	 * Entry point for plain timex lists. It sorts the caller's list in place, resolves it and
	 * sorts the result. Unlike the event-aware overload, it keeps an existing utterance_time and
	 * lets searchDCT look for a document date. Exceptions are printed and the list built so far is
	 * returned.
	 */
	public ArrayList<GenericTimexItem> normalizeTimex3(boolean searchDCT, boolean sentenceResolution, java.util.Date date,ArrayList<SimpleTimexItem> unnormalized) {
		
		ArrayList<GenericTimexItem> new_items = new ArrayList<GenericTimexItem>();
		
		try{
			
			Collections.sort(unnormalized);
			
			ArrayList<GenericTimexItem> normalized = new ArrayList<GenericTimexItem>();
			
			if (sentenceResolution){
				normalized = getSentenceNormalized_Timex3(searchDCT,date,unnormalized);
			}
			else{
				normalized = getNormalized_Timex3(searchDCT,date,unnormalized);
			}
			
			new_items.addAll(normalized);
			
			Collections.sort(new_items);
			return new_items;
		
		}
		catch(Exception e) {
				e.printStackTrace();
			}

			return new_items;
	}


	private ArrayList<GenericTimexItem> getNormalized_Timex3(boolean searchDCT, java.util.Date date,
			ArrayList<SimpleTimexItem> unnormalized) throws Exception {
		// Created only when absent, so a value from setUtterance_time or from an earlier call
		// carries over.
		if (utterance_time == null) utterance_time = new Utterance_timeItem(date);
		
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();

		if (searchDCT){
			// With searchDCT, the text is first scanned for a document date, which may replace
			// utterance_time before any item is resolved.
			extractUtteranceTime(unnormalized,text);
			results.addAll(extractItemsFromString(unnormalized,text));
			return results;
		}
		results.addAll(extractItemsFromString(unnormalized,text));
		return results;	
	}


	/**
	 * Works like the event-aware sentence path but reads sentenceTimexMap. The document date is
	 * searched in the full list before the per-sentence passes.
	 */
	private ArrayList<GenericTimexItem> getSentenceNormalized_Timex3(
			boolean searchDCT, java.util.Date date, ArrayList<SimpleTimexItem> unnormalized)
			throws Exception {
		LinkedHashMap<String,ArrayList<SimpleTimexItem>> sentenceTimexesMap = new LinkedHashMap<String, ArrayList<SimpleTimexItem>>();

		for (AbstractSentenceItem si : sentenceTimexMap.keySet()){
			
			ArrayList<SimpleTimexItem> sentenceTimexes = new ArrayList<SimpleTimexItem> ();
			for (AnnotationItem anno : sentenceTimexMap.get(si)){
				if (anno instanceof SimpleTimexItem){
					sentenceTimexes.add((SimpleTimexItem)anno);
				}
			}
			sentenceTimexesMap.put(si.getText(text),sentenceTimexes);
		}
		
		if (utterance_time == null) utterance_time = new Utterance_timeItem(date);
		
		ArrayList<GenericTimexItem> results = new ArrayList<GenericTimexItem>();

		if (searchDCT){
			extractUtteranceTime(unnormalized,text);
			
			for (String sentence : sentenceTimexesMap.keySet()){
				results.addAll(extractItemsFromString(sentenceTimexesMap.get(sentence),sentence));
			}
			return results;
		}
		
		for (String sentence : sentenceTimexesMap.keySet()){	
			results.addAll(extractItemsFromString(sentenceTimexesMap.get(sentence),sentence));
		}
		
		return results;	
	}


	/**
	 * Scans the items in order and stops at the first date, or the first numerical_date with a
	 * format attribute, that starts near the start of the text. A numerical_date with an explicit
	 * format stores that format. One whose format is unknown, unknown_yearfirst or
	 * unknown_yearlast gets a format from getDateFormat and builds the utterance time with it. A
	 * numerical_date with no format attribute is passed over.
	 */
	private void extractUtteranceTime(ArrayList<SimpleTimexItem> unnormalized,String text) throws ParseException {
	
		for (SimpleTimexItem unorma : unnormalized){
			if (myGInt.getTypeName(unorma.getFS().getType()).equalsIgnoreCase("date") &&
					findTokenNumber(unorma.getFS(),text) <= 15){ //only dates within the first 15 tokens are taken as utterance time
	
				utterance_time = new Utterance_timeItem(unorma.getFS(), myGInt,text,mappings);
				break;
			}
			else if (myGInt.getTypeName(unorma.getFS().getType()).equalsIgnoreCase("numerical_date") && 
					findTokenNumber(unorma.getFS(),text) <= 15){
			
				int numAttrValPairs = unorma.getFS().getLen();
				for (int l=0;l<numAttrValPairs;l++) {
					String attributeName = myGInt.getAttributeName(unorma.getFS().getType(), l);
					String value = unorma.getFS().getValue(l);
					if (attributeName.equalsIgnoreCase("format") && !value.equalsIgnoreCase("unknown_yearlast") && 
							!value.equalsIgnoreCase("unknown_yearfirst") && !value.equalsIgnoreCase("unknown")){
						// Stored so that later calls to getDateFormat return it at once.
						date_format = new SimpleDateFormat(value); 
				
						utterance_time = new Utterance_timeItem(unorma.getFS(), myGInt,text,mappings);
						return;
					}
					else if (attributeName.equalsIgnoreCase("format") && (value.equalsIgnoreCase("unknown_yearlast") || 
							value.equalsIgnoreCase("unknown_yearfirst") || value.equalsIgnoreCase("unknown"))){
						date_format = getDateFormat(unnormalized,value);
			
						utterance_time = new Utterance_timeItem(unorma.getFS(), myGInt,text,date_format);
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns the stored format if there is one. Otherwise it starts from ddMMyy, or yyyyMMdd for
	 * unknown_yearfirst, or ddMMyyyy for unknown_yearlast, and prefers the first explicit format
	 * found on any numerical_date in the list. Example: unknown_yearlast with no explicit format
	 * anywhere yields ddMMyyyy. The caller stores the result; this method does not.
	 */
	private SimpleDateFormat getDateFormat(ArrayList<SimpleTimexItem> unnormalized, String format_value) {
		if (date_format != null){
			return date_format;
		}
		
		SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
		
		if (format_value.equalsIgnoreCase("unknown_yearfirst")){
			format = new SimpleDateFormat("yyyyMMdd");
		}
		else if (format_value.equalsIgnoreCase("unknown_yearlast")){
			format = new SimpleDateFormat("ddMMyyyy");
		}
		
		for (SimpleTimexItem currentTimex : unnormalized){
			InputFeatureStructure currentFs = currentTimex.getFS();
			if (myGInt.getTypeName(currentFs.getType()).equalsIgnoreCase("numerical_date")){
				int numAttrValPairs = currentFs.getLen();
				for (int l=0;l<numAttrValPairs;l++) {
					String attributeName = myGInt.getAttributeName(currentFs.getType(), l);
					String value = currentFs.getValue(l);
					if (attributeName.equalsIgnoreCase("format") && !value.equalsIgnoreCase("unknown") && !value.equalsIgnoreCase("unknown_yearfirst") && !value.equalsIgnoreCase("unknown_yearlast")){
						format = new SimpleDateFormat(value);
						return format;
					}
				}	
			}
		}
		return format;
	}

	/**
	 * Tokenizes the whole text on each call and counts the tokens before the one that starts
	 * exactly at the structure's start: with tokens starting at 0, 4 and 9 and a structure at 9,
	 * the result is 2. When no token starts there, a message goes to standard error and the total
	 * token count is returned, so such a structure passes the 15-token test only in texts of at
	 * most 15 tokens.
	 */
	public int findTokenNumber(InputFeatureStructure fs,String text){
	
		ArrayList<AbstractTokenItem> tokens = tokenizer.tokenize(text);
		int count = 0;
		 
		try{
			for (AbstractTokenItem token : tokens){
				if (token.getStart() == fs.getStart()){
					break;
				}
				count++;
			}
			if (count == tokens.size()) throw new NoTokenPositionException("NO POSITION COULD BE RETURNED FOR FEATURE STRUCTURE");
			return count;
		}
		catch(NoTokenPositionException e){
			System.err.println(e.getMessage());
		}
		return count;
	}

	/**
	 * Used by the private sentence path; it must be set before normalizeTimex3 runs with
	 * sentenceResolution true.
	 */
	public void setTimexSentenceMapping(
			HashMap<AbstractSentenceItem, ArrayList<SimpleTimexItem>> sentenceMapTimexes) {
		sentenceTimexMap = sentenceMapTimexes;
	
	}
}
