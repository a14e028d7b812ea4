/*
 * Turns grammar matches from a regular-expression feature-structure interpreter into normalized
 * time-expression items. A reference (utterance) time is first chosen from a date near the start
 * of the text, and its time zone is adopted. extractItemsFromString then walks the matched
 * disjunctions in text order and converts each one by its grammar type. Relative, offset, period
 * and fuzzy expressions are resolved against the most recent suitable earlier item, ranked by the
 * granularity table in dimensions, or else against the reference time. Period, left-bound and
 * range matches peek at the following disjunctions to attach anchors, and either consume them or
 * step back. Results are returned ordered by start offset, and two static helpers evaluate small
 * hour and minute arithmetic strings.
 */
package it.jrc.langtech.timex;

import it.jrc.langtech.timex.exceptions.NoTokenPositionException;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFSDArrayList;
import it.jrc.lt.regexpfs.InputFeatureStructure;
import it.jrc.lt.regexpfs.InputFeatureStructureDisjunction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The reference time, time zone and cached date format persist on the instance between calls;
 * extractItemsFromString reads the reference time as it stands when it is called.
 */
public class Timex2ItemExtractor {
	// log4j Handle
    protected static Logger logger = Logger.getLogger(Timex2ItemExtractor.class);
    
	// grammarinterpreter
	private	GrammarInterpreter			myGInt;
	
	// attribute index maps of the grammar types
	private HashMap<String, Integer> 		attrIndexMapAbsoluteTime;
	private HashMap<String, Integer> 		attrIndexMapOffset;
	private HashMap<String, Integer>		attrIndexMapRelativeOffset;
	private HashMap<String, Integer> 		attrIndexMapRelative_time;
	private HashMap<String, Integer> 		attrIndexMapDate;
	/**
	 * Its FORMAT entry gives the index of the date-pattern attribute read during utterance-time
	 * extraction.
	 */
	private HashMap<String, Integer> 		attrIndexMapNumericalDate;
	private HashMap<String, Integer> 		attrIndexMapDuration;
	private HashMap<String, Integer> 		attrIndexMapPeriod;
	private HashMap<String, Integer> 		attrIndexMapTime_set;
	private HashMap<String, Integer> 		attrIndexMapFuzzy_timex;
	private HashMap<String, Integer> 		attrIndexMapLeft_bound;
	/**
	 * Read for the grammar type named "range"; it builds the range side of a period in
	 * extractItemsFromString.
	 */
	private HashMap<String, Integer> 		attrIndexMapRangeExpression; 
	
	/**
	 * This is the fallback anchor for every relative expression that finds no suitable preceding
	 * item.
	 */
	private Utterance_timeItem				utterance_time = null;
	
	/**
	 * Used only by findTokenNumber, which re-tokenizes the full text on each call.
	 */
	private AbstractTokenizer 				myTok;
	public Locale 							myLocale;
	public TimeZone 						myTimeZone;
	private SimpleDateFormat 				date_format; // format of the numerical date used as utterance time
	
	public  ArrayList<HashMap<String, Integer>> mappings; // mappings of the grammar Xfeatures
    
    /**
     * Granularity ranks used when choosing anchors. Finer units have lower values, and items of
     * rank 6 or more (decade, century) are never chosen as anchors.
     */
    public static HashMap<String, Double> dimensions = initializeDimensions(); 
    /**
     * Add all dimensions to be recognized and their hierarchy in a HashMap
     */
    static HashMap<String, Double> initializeDimensions()
    {
    	// Fills the static field directly and returns it, so the field initializer stores this
    	// same map. Lookups with unlisted names return null.
    	dimensions = new HashMap<String, Double>();
        dimensions.put( "second", 0.0 );
        dimensions.put( "minute", 0.0 );
        dimensions.put( "hour", 0.0 );
        dimensions.put( "time_of_day", 0.5 );
        dimensions.put( "day", 1.0 );
        dimensions.put( "day_of_week", 1.0 );
        dimensions.put( "week", 2.0 );
        dimensions.put( "month", 3.0 );
        dimensions.put( "season", 4.0 );
        dimensions.put( "year", 5.0 );
        dimensions.put( "decade", 6.0 );
        dimensions.put( "century", 7.0 );
        return dimensions;
    }
    
	/**
	 * This constructor fills every attribute index map, and it fixes the time zone to the JVM
	 * default until an utterance time is extracted.
	 */
	public Timex2ItemExtractor(GrammarInterpreter gInterpreter, AbstractTokenizer myTok, Locale myLocale, java.util.Date date, ArrayList<HashMap<String, Integer>> mappings) {
		this.myGInt = gInterpreter;
		// Each map comes from the grammar's attribute list for one named type and is passed to
		// item constructors, which read attribute values by index.
		this.attrIndexMapAbsoluteTime = gInterpreter.getAttributesForType(gInterpreter.getTypeID("absolute_time"));
		this.attrIndexMapOffset = gInterpreter.getAttributesForType(gInterpreter.getTypeID("offset"));
		this.attrIndexMapRelativeOffset = gInterpreter.getAttributesForType(gInterpreter.getTypeID("relative_offset"));
		this.attrIndexMapRelative_time = gInterpreter.getAttributesForType(gInterpreter.getTypeID("relative_time"));
		this.attrIndexMapDate = gInterpreter.getAttributesForType(gInterpreter.getTypeID("date"));
		this.attrIndexMapNumericalDate = gInterpreter.getAttributesForType(gInterpreter.getTypeID("numerical_date"));
		this.attrIndexMapDuration = gInterpreter.getAttributesForType(gInterpreter.getTypeID("duration"));
		this.attrIndexMapPeriod = gInterpreter.getAttributesForType(gInterpreter.getTypeID("period"));
		this.attrIndexMapTime_set = gInterpreter.getAttributesForType(gInterpreter.getTypeID("time_set"));
		this.attrIndexMapFuzzy_timex = gInterpreter.getAttributesForType(gInterpreter.getTypeID("fuzzy_timex"));
		this.attrIndexMapRangeExpression = gInterpreter.getAttributesForType(gInterpreter.getTypeID("range"));
		this.attrIndexMapLeft_bound = gInterpreter.getAttributesForType(gInterpreter.getTypeID("left_bound"));
		this.myTok = myTok;
		this.myLocale = myLocale;
		// A date-based reference time lets extractItemsFromString resolve relative expressions
		// even when extractUtteranceTime finds no date.
		this.utterance_time = new Utterance_timeItem(date);
		this.date_format = null;
		// This is replaced by the reference calendar's zone once extractUtteranceTime picks a
		// date.
		this.myTimeZone = TimeZone.getDefault();
		this.mappings = mappings;
	}
	
	public void setUtterance_time(java.util.Date date) {
		// Unlike extractUtteranceTime, this leaves myTimeZone unchanged.
		this.utterance_time = new Utterance_timeItem(date);
    }
   
	public Timex2ItemExtractor(GrammarInterpreter gInterpreter, AbstractTokenizer myTok, Locale myLocale, ArrayList<HashMap<String, Integer>> mappings) {
        // Only the interpreter, tokenizer, locale and mappings are set; the attribute index maps,
        // utterance time and time zone stay null.
        this.myGInt = gInterpreter;
        this.myTok = myTok;
        this.myLocale = myLocale;
        this.date_format = null;
        this.mappings = mappings;
    }
	
	/*
	 * First step of the time normalization, the utterance time is extracted from a date found
	 * within the first 7 tokens following the title tokens
	 */
	public void extractUtteranceTime(InputFSDArrayList ifsdaItems, String text, int title_tokens_num) throws ParseException {
		// Structures are visited disjunction by disjunction and alternative by alternative, so the
		// first qualifying match in that order wins and the method returns at once. If none
		// qualifies, utterance_time and myTimeZone keep their previous values.
		int numDisj = ifsdaItems.size();
        for (int k=0; k<numDisj; k++) {
        	InputFeatureStructureDisjunction currentDisj = ifsdaItems.get(k);
        	int sizeDisj = currentDisj.getLen();
        	for (int j=0; j < sizeDisj; j++) {
        		InputFeatureStructure currentFs = currentDisj.getFeatureStructure(j);
	        	// A named date qualifies when its token index is at most 7 past the title tokens.
	        	// For example, with 3 title tokens the date must start on token 10 or earlier.
	        	if ((myGInt.getTypeName(currentFs.getType()).equalsIgnoreCase("date")) && (findTokenNumber(currentFs, text)<=7+title_tokens_num)) {
	        		this.utterance_time = new Utterance_timeItem(currentFs, myGInt, text, mappings, attrIndexMapDate);
	        		// Later Date items are built in this zone, so it is taken from the chosen
	        		// reference calendar.
	        		this.myTimeZone = this.utterance_time.getcalendar().getTimeZone();
	        		return;
	        	}
	        	if ((myGInt.getTypeName(currentFs.getType()).equalsIgnoreCase("numerical_date") && (findTokenNumber(currentFs, text)<=7+title_tokens_num))) {
	        		// analyze format
	        		if ((!currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown_yearlast")) && (!currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown_yearfirst")) && (!currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown"))) {
			        	this.date_format = new SimpleDateFormat(currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")));
			        	this.utterance_time = new Utterance_timeItem(currentFs, myGInt, text, this.date_format, attrIndexMapNumericalDate);
			        	this.myTimeZone = this.utterance_time.getcalendar().getTimeZone();
			        	return;
	        		}
	        		else if ((currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown_yearlast")) || (currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown_yearfirst")) || (currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown"))) {
	        			// getDateFormat returns a cached format if present. Otherwise it guesses
	        			// from the marker and from any known format elsewhere in the matches, and
	        			// the result lands in the same date_format field.
	        			date_format = getDateFormat(ifsdaItems, currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")));
			        	this.utterance_time = new Utterance_timeItem(currentFs, myGInt, text, date_format, attrIndexMapNumericalDate);
			        	this.myTimeZone = this.utterance_time.getcalendar().getTimeZone();
			        	return;
	        			
	        		}
	        	}
        	}
        }
  	}
	
	/*
	 * First step of the time normalization, the utterance time is extracted from a date found
	 * within the first tokens of the text (token number up to 15)
	 * Regular usecase
	 */
	public void extractUtteranceTime(InputFSDArrayList ifsdaItems, String text) throws ParseException {
	    // Same selection as the overload above, except the limit is a fixed token index of 15 with
	    // no title offset. For example, a date starting on token 16 is ignored.
	    int numDisj = ifsdaItems.size();
	    for (int k=0; k<numDisj; k++) {
	    	InputFeatureStructureDisjunction currentDisj = ifsdaItems.get(k);
	    	int sizeDisj = currentDisj.getLen();
	    	for (int j=0; j < sizeDisj; j++) {
        		InputFeatureStructure currentFs = currentDisj.getFeatureStructure(j);
	        	// If no token starts exactly at the match, findTokenNumber returns the token
	        	// count. In a text of 15 tokens or fewer, such an unaligned match still passes
	        	// this test.
	        	if ((myGInt.getTypeName(currentFs.getType()).equalsIgnoreCase("date")) && (findTokenNumber(currentFs, text)<=15)) {
	        		this.utterance_time = new Utterance_timeItem(currentFs, myGInt, text, mappings, attrIndexMapDate);
	        		this.myTimeZone = this.utterance_time.getcalendar().getTimeZone();
	        		return;
	        	}
	        	if ((myGInt.getTypeName(currentFs.getType()).equalsIgnoreCase("numerical_date") && (findTokenNumber(currentFs, text)<=15))) {
	        		// analyze format
	        		if ((!currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown_yearlast")) && (!currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown_yearfirst")) && (!currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown"))) {
	        			this.date_format = new SimpleDateFormat(currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")));
			        	this.utterance_time = new Utterance_timeItem(currentFs, myGInt, text, this.date_format, attrIndexMapNumericalDate);
			        	this.myTimeZone = this.utterance_time.getcalendar().getTimeZone();
			        	return;
	        		}
	        		else if ((currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown_yearlast")) || (currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown_yearfirst")) || (currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")).equalsIgnoreCase("unknown"))) {
	        			date_format = getDateFormat(ifsdaItems, currentFs.getValue(attrIndexMapNumericalDate.get("FORMAT")));
			        	this.utterance_time = new Utterance_timeItem(currentFs, myGInt, text, date_format, attrIndexMapNumericalDate);
			        	this.myTimeZone = this.utterance_time.getcalendar().getTimeZone();
			        	return;
	        			
	        		}
	        	}
        	}
        }
	}
	
	
	/*
	 * Normalization of the timex items, creation of a TIMEX item for each timex
	 */
	public ArrayList<GenericTimexItem> extractItemsFromString (InputFSDArrayList ifsdaItems, String text) throws Exception {
        int numDisj = ifsdaItems.size();
        ArrayList<GenericTimexItem> unordered_results = new ArrayList<GenericTimexItem>(numDisj+2);
        // Holds resolved items in text order. The resolver helpers search it from the end
        // backwards, so the most recent candidate wins.
        ArrayList <GenericTimexItem> preceding_items = new ArrayList<GenericTimexItem>();
        // Disjunctions are copied into plain lists so the outer ListIterator can peek ahead with
        // next(), step back with previous() and drop consumed anchors with remove().
        ArrayList <ArrayList <InputFeatureStructure>> input = new ArrayList <ArrayList <InputFeatureStructure>> (numDisj);
        for (int k=0; k<numDisj; k++) {
        	InputFeatureStructureDisjunction currentDisj = ifsdaItems.get(k);
        	int sizeDisj = currentDisj.getLen();
        	ArrayList <InputFeatureStructure> disj = new ArrayList <InputFeatureStructure>(sizeDisj);
        	for (int j=0; j < sizeDisj; j++) {
        		disj.add(currentDisj.getFeatureStructure(j));
        	}
        	input.add(disj);
        }
		// Only the first structure ending at a given offset is processed; a later one with the
		// same end, in this disjunction or the next, is skipped. For example, alternatives ending
		// at 42, 42 and 57 give work for the first and third only.
		int last_fs_end = 0;
        ListIterator <ArrayList<InputFeatureStructure>> upper_iterator = input.listIterator();
        // extraction of the timex
        while (upper_iterator.hasNext()) {
        	// Each disjunction is handled in its own try, so an exception is logged and the loop
        	// moves on; a peek already made stays consumed.
        	try {
		        ArrayList <InputFeatureStructure> disjunction = upper_iterator.next();
		        ListIterator <InputFeatureStructure> lower_iterator = disjunction.listIterator();
		          while (lower_iterator.hasNext()) {
			        	InputFeatureStructure currentFs = lower_iterator.next();
			        	if (currentFs.getEnd()!=last_fs_end) {
			        		last_fs_end = currentFs.getEnd();
			        		// gi starts as a plain item. Branches that build nothing leave it in
			        		// place, and the match check at the bottom then drops it.
			        		GenericTimexItem gi = new GenericTimexItem();
				        	int intType = currentFs.getType();
				        	String type = myGInt.getTypeName(intType);
					        if (type.equalsIgnoreCase("absolute_time")) {
					    	    // Only absolute times with a calendar become anchors for later
					    	    // expressions, but the item is still output if it has a match.
					    	    gi = new Date (currentFs, myGInt, intType, type, text, mappings, this.attrIndexMapAbsoluteTime, this.myTimeZone);
					            if (gi.getcalendar() != null) {
					            	preceding_items.add(gi);
								}
					        }
					        else if (type.equalsIgnoreCase("offset")) {
					        	// Offsets are resolved against earlier items or the reference
					        	// time, then serve as anchors themselves.
					        	gi = OffsetFeatureStructureToItem(text,myGInt,currentFs, intType, preceding_items, this.attrIndexMapOffset);
					        	preceding_items.add(gi);
					        }	
					        else if (type.equalsIgnoreCase("relative_offset")) {
					        	gi = RelativeOffsetFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items, this.attrIndexMapRelativeOffset);
					        	preceding_items.add(gi);
					        }
					        else if (type.equalsIgnoreCase("relative_time")) {
					        	// Peeks at the first alternative of the next disjunction. In the
					        	// usual branch, previous() undoes the peek before resolving; at
					        	// the end of input the expression is resolved directly.
					        	if (upper_iterator.hasNext()) {
						        	InputFeatureStructure substructure = upper_iterator.next().get(0);
					        		if (((myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("absolute_time")) || (myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("offset")) || (myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("relative_offset")) || (myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("relative_time"))) && (substructure.getStart()>=substructure.getEnd()+3)) {
						        	}
						        	else {
						        		upper_iterator.previous();
						        		gi = RelativeTimeFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items, this.attrIndexMapRelative_time);
							        	preceding_items.add(gi);
						        	}
					        	}
					        	else {
					        		gi = RelativeTimeFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items, this.attrIndexMapRelative_time);
						        	preceding_items.add(gi);
					        	}
					        }
					        else if (type.equalsIgnoreCase("date")) {
					        	// This skips the date that became the utterance time: a date is
					        	// output only if no reference match exists or it starts after the
					        	// reference span ends.
					        	if (utterance_time.getMatch() == null || currentFs.getStart() > this.utterance_time.getPosTo()) {
							    	gi = new Date (currentFs, myGInt, intType, type, text, mappings, this.attrIndexMapDate, this.myTimeZone);
							    	// Dates are normalized at day granularity, which also gives
							    	// them rank 1.0 in later anchor searches.
							    	gi.setgran("day");
								    preceding_items.add(gi);
					        	}
					        }
					        else if (type.equalsIgnoreCase("period")) {
					        	PeriodItem pd = new PeriodItem(currentFs, myGInt, intType, text, this.attrIndexMapPeriod);
					        	if (pd.getref_type().equalsIgnoreCase("speaker")) {
					        		pd.setPeriodItemSpan(getUtterance_time());
					        		gi = pd;
					        	}
				        		else if (pd.getref_type().equalsIgnoreCase("timex")) {
					        		boolean found = false;
					        		// Searches backward for the latest item whose rank is at most
					        		// the period's and below 6, and whose own reference is speaker
					        		// or no_ref. For example, for a month period (3.0) a preceding
					        		// day item (1.0) qualifies and a year item (5.0) does not.
					        		ListIterator <GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
					        		while (it1.hasPrevious()) {
					        			GenericTimexItem gti1 = it1.previous();
								       	// A granularity missing from dimensions yields null, and
								       	// the unboxing throws; the loop's catch logs it.
								       	if ((dimensions.get(gti1.getgran()) <= dimensions.get(pd.getgran())) && dimensions.get(gti1.getgran())<6) {
							        		if (gti1.getref_type().equalsIgnoreCase("speaker") || gti1.getref_type().equalsIgnoreCase("no_ref")) {
										        found = true;
										        pd.setPeriodItemSpan(gti1);
										        break;
				        					}
							        	}
						        	}
					        		// With no qualifying earlier item, the span comes from the
					        		// reference time.
					        		if (found == false) {
					        			pd.setPeriodItemSpan(getUtterance_time());
					        		}
					        		gi = pd;
					        	}
					        	else if (pd.getref_type().equalsIgnoreCase("RIGHT") ) {
					        		// A right-anchored period takes its anchor from the next
					        		// disjunction only if that match ends exactly where the period
					        		// ends, that is, it sits at the period's tail.
					        		if (upper_iterator.hasNext()) {
					        			InputFeatureStructure substructure = upper_iterator.next().get(0);
					        			GenericTimexItem gti = new GenericTimexItem();
					        			if (substructure.getEnd() == (currentFs.getEnd())) {
						        			int intTipo = substructure.getType();
										    String tipo = myGInt.getTypeName(intTipo);
										    if (tipo.equalsIgnoreCase("absolute_time")) {	
										       	gti = new Date (substructure, myGInt, intTipo, tipo, text, mappings, this.attrIndexMapAbsoluteTime, this.myTimeZone);
										       	preceding_items.add(gti);
										       	// Removing the consumed disjunction keeps the outer
										       	// loop from normalizing the anchor a second time.
										       	upper_iterator.remove();
										    }
										    else if (tipo.equalsIgnoreCase("offset")) {
									        	gti = OffsetFeatureStructureToItem(text,myGInt,substructure, intTipo, preceding_items, this.attrIndexMapOffset);
									        	preceding_items.add(gti);
									        	upper_iterator.remove();
									        } 
										    else if (tipo.equalsIgnoreCase("relative_offset")) {
									        	gti = RelativeOffsetFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items, this.attrIndexMapRelativeOffset);
									        	preceding_items.add(gti);
									        	upper_iterator.remove();
									        }  
										    else if (tipo.equalsIgnoreCase("relative_time")) {
										       	gti = RelativeTimeFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items, this.attrIndexMapRelative_time);
										        preceding_items.add(gti); 
										        upper_iterator.remove();
										    } 
										    else if (tipo.equalsIgnoreCase("date")) {
										      	// A date anchor is built and removed like the
										      	// others, but it is not added to preceding_items.
										      	gti = new Date (substructure, myGInt, intTipo, tipo, text, mappings, this.attrIndexMapDate, this.myTimeZone);
										      	gti.setgran("day");
										      	upper_iterator.remove();
										    }
						        			// Looks for a second right-anchored ENDING period that
						        			// starts two offsets after the first anchor ends;
						        			// together the two form one span with two anchors.
						        			if (upper_iterator.hasNext()) {
						        				InputFeatureStructure substructure1 = upper_iterator.next().get(0);
						        				if (myGInt.getTypeName(substructure1.getType()).equalsIgnoreCase("period") && (substructure1.getStart() == substructure.getEnd() + 2)) {
								        			PeriodItem pd1 = new PeriodItem(substructure1, myGInt, substructure1.getType(), text, this.attrIndexMapPeriod);
								        			if (pd1.getref_type().equalsIgnoreCase("RIGHT") && pd1.getanchor_dir().equalsIgnoreCase("ENDING") ) {
								        				InputFeatureStructure substructure2 = upper_iterator.next().get(0);
								        				GenericTimexItem gti1 = new GenericTimexItem();
									        			if (substructure2.getEnd() == (substructure1.getEnd())) {
										        			int intTipo1 = substructure2.getType();
														    String tipo1 = myGInt.getTypeName(intTipo1);
														    if (tipo1.equalsIgnoreCase("absolute_time")) {	
														       	gti1 = new Date (substructure2, myGInt, intTipo1, tipo1, text, mappings, this.attrIndexMapAbsoluteTime, this.myTimeZone);
														       	preceding_items.add(gti1);
														       	upper_iterator.remove();
														    }
														    else if (tipo1.equalsIgnoreCase("offset")) {
													        	gti1 = OffsetFeatureStructureToItem(text, myGInt, substructure2, intTipo1, preceding_items, this.attrIndexMapOffset);
													        	preceding_items.add(gti1);
													        	upper_iterator.remove();
													        } 
														    else if (tipo1.equalsIgnoreCase("relative_offset")) {
													        	gti1 = RelativeOffsetFeatureStructureToItem(text, myGInt, substructure2, intTipo1, preceding_items, this.attrIndexMapRelativeOffset);
													        	preceding_items.add(gti1);
													        	upper_iterator.remove();
													        }  
														    else if (tipo1.equalsIgnoreCase("relative_time")) {
														       	gti1 = RelativeTimeFeatureStructureToItem(text, myGInt, substructure2, intTipo1, preceding_items, this.attrIndexMapRelative_time);
														        preceding_items.add(gti1); 
														        upper_iterator.remove();
														    } 
														    else if (tipo1.equalsIgnoreCase("date")) {
														      	gti1 = new Date (substructure2, myGInt, intTipo1, tipo1, text, mappings, this.attrIndexMapDate, this.myTimeZone);
														      	gti1.setgran("day");
														      	upper_iterator.remove();
														    }
															// The merged period runs from the first period's
															// start to the second's end. The substring adds one
															// because getPosTo is the last included offset.
															pd1.setPosFrom(pd.getPosFrom());
															pd1.setMatch(text.substring(pd.getPosFrom(), pd1.getPosTo()+1));
															pd1.setbounding("double_bound");
															pd1.setmod(pd.getmod());
															// The last argument is 2 only when the anchors'
															// subtypes differ and the second is a date or
															// absolute_time; in every other case it is 0.
															if (!gti.getsubtype().equalsIgnoreCase(gti1.getsubtype())) {
								    							if (!gti1.getsubtype().equalsIgnoreCase("date") && !gti1.getsubtype().equalsIgnoreCase("absolute_time")) {
																	pd1.setPeriodItemTwoAnchors(gti, gti1, 0);
								    							}
								    							else {
								    								pd1.setPeriodItemTwoAnchors(gti, gti1, 2);
								    							}
															} 															
															else {
																pd1.setPeriodItemTwoAnchors(gti, gti1, 0);
															}
															gi = pd1;
									        			}
								        			}
								        			else {
								        				// The next period is not right-anchored with ENDING
								        				// direction, so the iterator steps back to let it be
								        				// processed on its own, and the first period is
								        				// anchored on gti alone.
								        				upper_iterator.previous();
								        				pd.setPeriodItemAnchor(gti, utterance_time);
									        			gi = pd;
								        			}
						        				}
						        				else {
						        					// The next disjunction is not an adjacent period, so
						        					// the peek is undone and the single-anchor form is
						        					// used.
						        					upper_iterator.previous();
						        					pd.setPeriodItemAnchor(gti, utterance_time);
						        					gi = pd;
						        				}
						        			}
						        			else {
						        				// No disjunction follows the anchor, so only the
						        				// single-anchor form is possible.
						        				pd.setPeriodItemAnchor(gti, utterance_time);
									    		gi = pd;
						        			}
					        			}
					        			else {
					        				// The next match is not at the period's tail, so the
					        				// peek is undone. gi stays empty and this period is
					        				// not output.
					        				upper_iterator.previous();
					        			}
					        		}
					        	}
					        	else if (pd.getref_type().equalsIgnoreCase("LEFT") ) {
					        		// left-anchored periods are not normalized
					        	}
					        }
					        else if (type.equalsIgnoreCase("duration")) {
					        	// Durations need no anchor and are never added to preceding_items.
					        	gi = new DurationItem(currentFs, myGInt, intType, text, this.attrIndexMapDuration);
					        } 
					        else if(type.equalsIgnoreCase("time_set")) {
					        	// setTimeSetItem normalizes the set on its own; time sets are
					        	// never used as anchors.
					        	TimeSetItem ts = new TimeSetItem(currentFs, myGInt, intType, text, mappings, this.attrIndexMapTime_set);
					        	ts.setTimeSetItem();
					        	gi = ts;
					        } 
					        else if (type.equalsIgnoreCase("fuzzy_timex")) {
					            gi = FuzzyTimexFeatureStructureToItem(text, myGInt, currentFs, intType, preceding_items, this.attrIndexMapFuzzy_timex);
					        }
					        else if (type.equalsIgnoreCase("left_bound")) {
					        	// A left bound is output only when merged with a following period;
					        	// on its own, gi stays empty.
					        	Left_Bound lb = new Left_Bound(currentFs, myGInt, intType, text, this.attrIndexMapLeft_bound);
					        	if (upper_iterator.hasNext()) {
									InputFeatureStructure structure = upper_iterator.next().get(0);
									// The period must start within two offsets of the bound's end
									// and be right-anchored with ENDING direction. Its anchor must
									// then end where the period ends.
									if (((structure.getStart() - currentFs.getEnd()) <= 2) && (myGInt.getTypeName(structure.getType()).equalsIgnoreCase("period"))) {
										PeriodItem pd = new PeriodItem(structure, myGInt, structure.getType(), text, this.attrIndexMapPeriod);
										if (pd.getref_type().equalsIgnoreCase("RIGHT") && pd.getanchor_dir().equalsIgnoreCase("ENDING")) {
											InputFeatureStructure substructure = upper_iterator.next().get(0);
							        		GenericTimexItem gti = new GenericTimexItem();
								        	if (substructure.getEnd() == structure.getEnd()) {
									       		int intTipo = substructure.getType();
												String tipo = myGInt.getTypeName(intTipo);
												if (tipo.equalsIgnoreCase("absolute_time")) {
										        	gti = new Date (substructure, myGInt, intTipo, tipo, text, mappings, this.attrIndexMapAbsoluteTime, this.myTimeZone);
										        	preceding_items.add(gti);
										        	upper_iterator.remove();
										        }	
										        else if (tipo.equalsIgnoreCase("relative_time")) {
										        	gti = RelativeTimeFeatureStructureToItem(text, myGInt, substructure, intTipo, preceding_items, this.attrIndexMapRelative_time);
										        	preceding_items.add(gti);
										        	upper_iterator.remove();
										        }
										        else if (tipo.equalsIgnoreCase("date")) {
										        	gti = new Date (substructure, myGInt, intTipo, tipo, text, mappings, this.attrIndexMapDate, this.myTimeZone);
										        	gti.setgran("day");
										        	upper_iterator.remove();
										        }
								        		// The period is widened to begin at the left bound
								        		// and becomes a double-bound range from lb to the
								        		// anchor.
								        		pd.setPosFrom(lb.getPosFrom());
								        		pd.setMatch(text.substring(lb.getPosFrom(), pd.getPosTo()+1));
								        		pd.setbounding("double_bound");
								        		pd.setPeriodItemRange(lb, gti);
												gi = pd;
								        	}
										} 
										else {
											// The period is not an ending right-anchored one, so
											// the peek is undone and it is processed on its own.
											upper_iterator.previous();
										}
									}
									else {
										// Not an adjacent period, so the peeked disjunction is
										// handed back to the outer loop.
										upper_iterator.previous();
									}
								}
					        }
					        else if (type.equalsIgnoreCase("range")) {
					        	if (upper_iterator.hasNext()) {
					        		InputFeatureStructure substructure = upper_iterator.next().get(0);
					        		// A range is turned into a period only when the next
					        		// disjunction is an absolute_time that ends at the same
					        		// offset. Otherwise the iterator steps back to undo the peek.
					        		if (myGInt.getTypeName(substructure.getType()).equalsIgnoreCase("absolute_time") && substructure.getEnd() == currentFs.getEnd()) {
					        			// Only the range-side item is added to preceding_items.
					        			// The absolute_time disjunction was consumed by next()
					        			// with no step back, so it is not visited again.
					        			GenericTimexItem gti1 = new Date (currentFs, myGInt, intType, type, text, mappings, this.attrIndexMapRangeExpression, this.myTimeZone);
					        			GenericTimexItem gti2 = new Date (substructure, myGInt, substructure.getType(), myGInt.getTypeName(substructure.getType()), text, mappings, this.attrIndexMapAbsoluteTime, this.myTimeZone);
					        			PeriodItem pd = new PeriodItem(gti1, gti2, text, this.attrIndexMapPeriod);
					        			preceding_items.add(gti1);
					        			gi = pd;
					        		}
					        		else {
					        			upper_iterator.previous();
					        		}
					        	}
					        }
					        
					        // Items without a matched substring, including every empty gi, are
					        // dropped here.
					        if (gi.getMatch() != null) {
					        	unordered_results.add(gi);
					        }
			        	}
			        }
		          } catch(Exception e) {
		        	  Logger.getLogger(this.getClass().getName()).error("Exception in main TIMEX normsalization loop", e);
		          }
	    }
        if (unordered_results != null) {
        	// Keying by start offset returns items in text order, and two items with the same
        	// start keep only the one added last. For example, starts 30, 10 and 10 give two
        	// items: the second one at 10, then the one at 30.
        	SortedMap<Integer,GenericTimexItem> map_content = new TreeMap<Integer,GenericTimexItem>();
	        for (GenericTimexItem gi : unordered_results) {
		          map_content.put(gi.getPosFrom(), gi);		
		        }
	        return new ArrayList<GenericTimexItem> (map_content.values());	
        }
        else {
        	return unordered_results;
        }
	}
	
	/*
	 * methods to process the offset TIMEX, without and with an explicit attribute index map
	 */
	private GenericTimexItem OffsetFeatureStructureToItem (String text, GrammarInterpreter myGInt, InputFeatureStructure currentFs, int intType, ArrayList<GenericTimexItem> preceding_items) throws Exception {
    	// Builds the offset without an attribute index map; the resolution after that matches the
    	// overload below.
    	Offset oi = new Offset(currentFs, myGInt, intType, text);
    	GenericTimexItem gi = new Date();
    	// Speaker and RIGHT references resolve from the utterance time. Timex references use the
    	// latest earlier item with rank at most the offset's and below 6 whose own reference is
    	// speaker or no_ref, and otherwise the utterance time. Any other reference type returns
    	// the empty Date created above.
    	if (oi.getref_type().equalsIgnoreCase("speaker")) {
    		gi = new Date(this.utterance_time, oi, mappings, myLocale);
    	}
    	else if (oi.getref_type().equalsIgnoreCase("timex")) {
    		boolean found = false;
    		ListIterator <GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
    		while (it1.hasPrevious()) {
    			GenericTimexItem gti1 = it1.previous();
	       		if ((dimensions.get(gti1.getgran()) <= dimensions.get(oi.getgran())) && dimensions.get(gti1.getgran())<6) {
	        		if (gti1.getref_type().equalsIgnoreCase("speaker") || gti1.getref_type().equalsIgnoreCase("no_ref")) {
				        found = true;
	        			gi = new Date(gti1, oi, mappings, myLocale);
				        break;
					}
	        	}
    		}
    		if (found == false) {
	    		gi = new Date(this.utterance_time, oi, mappings, myLocale);    		}
    	}
    	else if (oi.getref_type().equalsIgnoreCase("RIGHT")) {
    		gi = new Date(this.utterance_time, oi, mappings, myLocale);
    	}
    	return gi;
	}
	private GenericTimexItem OffsetFeatureStructureToItem (String text, GrammarInterpreter myGInt, InputFeatureStructure currentFs, int intType, ArrayList<GenericTimexItem> preceding_items, HashMap<String, Integer> attrIndexMapOffset) throws Exception {
    	// Reads the offset's attributes through the map fetched for the offset type in the
    	// constructor.
    	Offset oi = new Offset(currentFs, myGInt, intType, text, attrIndexMapOffset);
    	GenericTimexItem gi = new Date();
    	if (oi.getref_type().equalsIgnoreCase("speaker")) {
    		gi = new Date(this.utterance_time, oi, mappings, myLocale);
    	}
    	else if (oi.getref_type().equalsIgnoreCase("timex")) {
    		boolean found = false;
    		ListIterator <GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
    		while (it1.hasPrevious()) {
    			GenericTimexItem gti1 = it1.previous();
	       		// For example, an offset of week granularity (2.0) can anchor on a preceding day
	       		// (1.0) or week item, but not on a month (3.0).
	       		if ((dimensions.get(gti1.getgran()) <= dimensions.get(oi.getgran())) && dimensions.get(gti1.getgran())<6) {
	        		if (gti1.getref_type().equalsIgnoreCase("speaker") || gti1.getref_type().equalsIgnoreCase("no_ref")) {
				        found = true;
	        			gi = new Date(gti1, oi, mappings, myLocale);
				        break;
					}
	        	}
    		}
    		if (found == false) {
	    		gi = new Date(this.utterance_time, oi, mappings, myLocale);    		}
    	}
    	else if (oi.getref_type().equalsIgnoreCase("RIGHT")) {
    		gi = new Date(this.utterance_time, oi, mappings, myLocale);
    	}
    	return gi;
	}
	
	/*
	 * methods to process the relative offset TIMEX, without and with an explicit attribute index map
	 */
	private GenericTimexItem RelativeOffsetFeatureStructureToItem (String text, GrammarInterpreter myGInt, InputFeatureStructure currentFs, int intType, ArrayList<GenericTimexItem> preceding_items) throws Exception {
    	// Unlike offsets there is no RIGHT case, so such references return the empty Date. The
    	// rank test is strict against the missing granularity: with mis_gran month (3.0), a
    	// preceding week item (2.0) qualifies and a month item does not.
    	Relative_Offset roi = new Relative_Offset(currentFs, myGInt, intType, text);
    	GenericTimexItem gi = new Date();
    	if (roi.getref_type().equalsIgnoreCase("speaker")) {
    		gi = new Date(this.utterance_time, roi, mappings, myLocale);
    	}
    	else if (roi.getref_type().equalsIgnoreCase("timex")) {
    		boolean found = false;
    		ListIterator <GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
    		while (it1.hasPrevious()) {
    			GenericTimexItem ati1 = it1.previous();					        			
       			if ((dimensions.get(ati1.getgran()) < dimensions.get(roi.getmis_gran()))  && dimensions.get(ati1.getgran())<6) {	
        			if (ati1.getref_type().equalsIgnoreCase("speaker") || ati1.getref_type().equalsIgnoreCase("no_ref")) {
				        found = true;
	        			gi = new Date(ati1, roi, mappings, myLocale);
				        break;
        			}
        		}
        	}
    		if (found == false) {
	    		gi = new Date(this.utterance_time, roi, mappings, myLocale);    		}
    	}
    	return gi;
	}
	private GenericTimexItem RelativeOffsetFeatureStructureToItem (String text, GrammarInterpreter myGInt, InputFeatureStructure currentFs, int intType, ArrayList<GenericTimexItem> preceding_items, HashMap<String, Integer> attrIndexMapRelativeOffset) throws Exception {
    	// Same resolution as the overload above, reading attributes through the relative_offset
    	// map.
    	Relative_Offset roi = new Relative_Offset(currentFs, myGInt, intType, text, attrIndexMapRelativeOffset);
    	GenericTimexItem gi = new Date();
    	if (roi.getref_type().equalsIgnoreCase("speaker")) {
    		gi = new Date(this.utterance_time, roi, mappings, myLocale);
    	}
    	else if (roi.getref_type().equalsIgnoreCase("timex")) {
    		boolean found = false;
    		ListIterator <GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
    		while (it1.hasPrevious()) {
    			GenericTimexItem ati1 = it1.previous();					        			
       			if ((dimensions.get(ati1.getgran()) < dimensions.get(roi.getmis_gran()))  && dimensions.get(ati1.getgran())<6) {	
        			if (ati1.getref_type().equalsIgnoreCase("speaker") || ati1.getref_type().equalsIgnoreCase("no_ref")) {
				        found = true;
	        			gi = new Date(ati1, roi, mappings, myLocale);
				        break;
        			}
        		}
        	}
    		if (found == false) {
	    		gi = new Date(this.utterance_time, roi, mappings, myLocale);    		}
    	}
    	return gi;
	}
	
	/*
	 * methods to process the relative time TIMEX, without and with an explicit attribute index map
	 */
	private GenericTimexItem RelativeTimeFeatureStructureToItem (String text, GrammarInterpreter myGInt, InputFeatureStructure currentFs, int intType, ArrayList<GenericTimexItem> preceding_items) throws Exception {
    	// Candidates are not filtered by their own reference type: the latest earlier item with
    	// rank at most mis_gran and below 6 is the anchor. For example, with mis_gran day (1.0),
    	// an earlier hour item (0.0) qualifies and a week item (2.0) does not.
    	Relative_time rti = new Relative_time(currentFs, myGInt, intType, text);
    	GenericTimexItem gi = new Date();
		boolean found = false;
		ListIterator <GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
		while (it1.hasPrevious()) {
			GenericTimexItem ati1 = it1.previous();
	       	if ((dimensions.get(ati1.getgran()) <= dimensions.get(rti.getmis_gran())) && dimensions.get(ati1.getgran())<6) {
	        	found = true;
	        	gi = new Date (ati1, rti, mappings, myLocale);
	        	break;
			}
	    }
    	if (found == false) {
      	gi = new Date (this.utterance_time, rti, mappings, myLocale);    		}
    	return gi;
	}
	private GenericTimexItem RelativeTimeFeatureStructureToItem (String text, GrammarInterpreter myGInt, InputFeatureStructure currentFs, int intType, ArrayList<GenericTimexItem> preceding_items, HashMap<String, Integer> attrIndexMapRelative_time) throws Exception {
    	// Same resolution as the overload above, reading attributes through the relative_time map.
    	Relative_time rti = new Relative_time(currentFs, myGInt, intType, text, attrIndexMapRelative_time);
    	GenericTimexItem gi = new Date();
		boolean found = false;
		ListIterator <GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
		while (it1.hasPrevious()) {
			GenericTimexItem ati1 = it1.previous();
	       	if ((dimensions.get(ati1.getgran()) <= dimensions.get(rti.getmis_gran())) && dimensions.get(ati1.getgran())<6) {
	        	found = true;
	        	gi = new Date (ati1, rti, mappings, myLocale);
	        	break;
			}
	    }
    	if (found == false) {
      	gi = new Date (this.utterance_time, rti, mappings, myLocale);    		}
    	return gi;
	}
	
	/*
	 * methods to process the fuzzy timex TIMEX, without and with an explicit attribute index map
	 */
	private GenericTimexItem FuzzyTimexFeatureStructureToItem (String text, GrammarInterpreter myGInt, InputFeatureStructure currentFs, int intType, ArrayList<GenericTimexItem> preceding_items) throws Exception {
		// Speaker and timex references set the fuzzy item from an anchor and return it. Any other
		// reference type returns an empty Date instead of ft.
		FuzzyTimexItem ft = new FuzzyTimexItem(currentFs, myGInt, intType, text);
    	GenericTimexItem gi = new Date();
    	if (ft.getref_type().equalsIgnoreCase("speaker")) {
    		ft.setFuzzyTimexItem(this.utterance_time);
    		gi = ft;
    	}
    	else if (ft.getref_type().equalsIgnoreCase("timex")) {
    		boolean found = false;
    		ListIterator <GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
    		while (it1.hasPrevious()) {
    			GenericTimexItem gti1 = it1.previous();
	       		if ((dimensions.get(gti1.getgran()) <= dimensions.get(ft.getgran())) && dimensions.get(gti1.getgran())<6) {
	        		if (gti1.getref_type().equalsIgnoreCase("speaker") || gti1.getref_type().equalsIgnoreCase("no_ref")) {
		        		found = true;
		        		ft.setFuzzyTimexItem(gti1);
		        		gi = ft;
		        		break;
		        	}
        		}
        	}
    		if (found == false) {
    			ft.setFuzzyTimexItem(this.utterance_time);
    			gi = ft;    	
    		}
    	}
    	return gi;
	}
	private GenericTimexItem FuzzyTimexFeatureStructureToItem (String text, GrammarInterpreter myGInt, InputFeatureStructure currentFs, int intType, ArrayList<GenericTimexItem> preceding_items, HashMap<String, Integer> attrIndexMapFuzzy_timex) throws Exception {
		// Same resolution as the overload above, reading attributes through the fuzzy_timex map.
		FuzzyTimexItem ft = new FuzzyTimexItem(currentFs, myGInt, intType, text, attrIndexMapFuzzy_timex);
    	GenericTimexItem gi = new Date();
    	if (ft.getref_type().equalsIgnoreCase("speaker")) {
    		ft.setFuzzyTimexItem(this.utterance_time);
    		gi = ft;
    	}
    	else if (ft.getref_type().equalsIgnoreCase("timex")) {
    		boolean found = false;
    		ListIterator <GenericTimexItem> it1 = preceding_items.listIterator(preceding_items.size());
    		while (it1.hasPrevious()) {
    			GenericTimexItem gti1 = it1.previous();
	       		if ((dimensions.get(gti1.getgran()) <= dimensions.get(ft.getgran())) && dimensions.get(gti1.getgran())<6) {
	        		if (gti1.getref_type().equalsIgnoreCase("speaker") || gti1.getref_type().equalsIgnoreCase("no_ref")) {
		        		found = true;
		        		ft.setFuzzyTimexItem(gti1);
		        		gi = ft;
		        		break;
		        	}
        		}
        	}
    		if (found == false) {
    			ft.setFuzzyTimexItem(this.utterance_time);
    			gi = ft;    	
    		}
    	}
    	return gi;
	}
	
	/**
	 * A format already cached from an earlier numerical date is returned as is, even across texts,
	 * since date_format is an instance field.
	 */
	private SimpleDateFormat getDateFormat (InputFSDArrayList matches, String format_value){
		if (this.date_format != null) {
			return this.date_format;
		}
		else {
			// The fallback patterns are yyyyMMdd for unknown_yearfirst, ddMMyyyy for
			// unknown_yearlast and ddMMyy otherwise; for example, "unknown" gives ddMMyy.
			SimpleDateFormat format = new SimpleDateFormat("ddMMyy");
			if (format_value.equalsIgnoreCase("unknown_yearfirst")) {
				format = new SimpleDateFormat("yyyyMMdd");
			}
			else if (format_value.equalsIgnoreCase("unknown_yearlast")){
				format = new SimpleDateFormat("ddMMyyyy");
			}
		    // A known FORMAT on any numerical date in the matches overrides the fallback. The
		    // attribute is located by name, not through attrIndexMapNumericalDate, and the result
		    // is not cached here.
		    int numDisj = matches.size();
		    for (int k=0; k<numDisj; k++) {
		    	InputFeatureStructureDisjunction currentDisj = matches.get(k);
		    	int sizeDisj = currentDisj.getLen();
		    	for (int j=0; j < sizeDisj; j++) {
	        		InputFeatureStructure currentFs = currentDisj.getFeatureStructure(j);
			        if (myGInt.getTypeName(currentFs.getType()).equalsIgnoreCase("numerical_date")) {
			   		 	int numAttrValPairs = currentFs.getLen();
			            for (int l=0; l<numAttrValPairs; l++) {
			            	String attributeName = myGInt.getAttributeName(currentFs.getType(), l);
			                String value = currentFs.getValue(l);
			                // the first known format of a numerical date in the text is used
			                if ((attributeName.equalsIgnoreCase("format")) && !value.equalsIgnoreCase("unknown") && !value.equalsIgnoreCase("unknown_yearfirst") && !value.equalsIgnoreCase("unknown_yearlast")) {
			                	format = new SimpleDateFormat(value);
			                	return format;
				            }
			            }
		    		}			        
				}
	        }
		    return format;
		}
	 }
	 
	public int findTokenNumber(InputFeatureStructure fs, String text){
		// Counts the tokens before the one starting exactly at the match start. For example,
		// tokens starting at 0, 4 and 9 with a match at 9 give 2.
		ArrayList<AbstractTokenItem> tokens = this.myTok.tokenize(text);
		int count = 0;
		try {
			for (AbstractTokenItem token : tokens) {
			    if (token.getStart()==fs.getStart()) {
			        break;		
			    }
			    else {	
			        count++;
			    }
			}
			// With no aligned token the count equals the token total. The exception is caught
			// below, logged at debug level, and that total is returned.
			if (count == tokens.size()) {
			    throw new NoTokenPositionException("NO POSITION COULD BE RETURNED FOR FEATURE STRUCTURE");
			}
			return count;
		}catch(NoTokenPositionException e) {
			logger.debug("          "+e.getStackTrace().toString());
		}
		return count;
	}
/**
     * @return the utterance_time
     */
    public Utterance_timeItem getUtterance_time() {
        return utterance_time;
    }
    
	/**
	 * Evaluates a small hour expression: "+" terms are summed, "-" terms are subtracted from the
	 * first, and "a/b" becomes 24 divided by b. For example, "3+2" gives "5", "10-4" gives "6" and
	 * "1/4" gives "6"; a string with none of these is returned unchanged.
	 */
	public static String ParseHours(String input) {
		String result = input;
		
		String[] split1 = input.split("\\+");
		String[] split2 = input.split("\\-");
		String[] split3 = input.split("/");

		// Addition is tested first. A string mixing operators is split on "+" only, and parseInt
		// then throws on a term such as "3-1".
		if (split1.length > 1) {
			int intresult = Integer.parseInt(split1[0]);
			for (int x = 1; x < split1.length; x++)
				intresult += Integer.parseInt(split1[x]);
					
			result = String.valueOf(intresult);
			return result;
		}
		
		if (split2.length > 1) 
		{
			int intresult = Integer.parseInt(split2[0]);
			for (int x = 1; x < split2.length; x++)
				intresult -= Integer.parseInt(split2[x]);
					
			result = String.valueOf(intresult);
			return result;
		}
		
		if (split3.length > 1)
		{
			// Integer division ignores the numerator: "1/5" gives 24/5 = 4, and a zero divisor
			// throws ArithmeticException.
			result = String.valueOf(24/Integer.parseInt(split3[1]));
		} 
		return result;
		
	}
	

	/**
	 * Same evaluation as ParseHours with 60 in place of 24. For example, "1/4" gives "15" and
	 * "20+10" gives "30".
	 */
	public static String ParseMinutes(String input) {
		String result = input;
		
		String[] split1 = input.split("\\+");
		String[] split2 = input.split("\\-");
		String[] split3 = input.split("/");

		if (split1.length > 1) {
			int intresult = Integer.parseInt(split1[0]);
			for (int x = 1; x < split1.length; x++)
				intresult += Integer.parseInt(split1[x]);
					
			result = String.valueOf(intresult);
			return result;
		}
		
		if (split2.length > 1) 
		{
			int intresult = Integer.parseInt(split2[0]);
			for (int x = 1; x < split2.length; x++)
				intresult -= Integer.parseInt(split2[x]);
					
			result = String.valueOf(intresult);
			return result;
		}
		
		if (split3.length > 1)
		{
			// Integer division here too: "1/7" gives 60/7 = 8.
			result = String.valueOf(60/Integer.parseInt(split3[1]));
		} 
		return result;
		
	}
	
}
