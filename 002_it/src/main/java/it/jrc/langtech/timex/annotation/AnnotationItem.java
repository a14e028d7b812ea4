/*
 * Represents a span of text as inclusive character offsets posFrom..posTo, together with static
 * helpers that act on lists of such spans. A span comes from a grammar feature structure, and a
 * non-empty signal attribute can narrow it. Lists sorted by start through compareTo can be wrapped
 * in inline tags by inLineAnnotate. For temporal linking, computeSentenceMap groups event and
 * timex items by the sentence that holds their start, and EventTimexPairing uses that grouping
 * with token distances from findTokenNumber to pick an event for each timex.
 */
package it.jrc.langtech.timex.annotation;

import it.jrc.langtech.timex.Timex3Extraction;
import it.jrc.langtech.timex.exceptions.NoTokenPositionException;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceItem;
import it.jrc.lt.core.component.sentencesplitter.AbstractSentenceSplitter;
import it.jrc.lt.core.component.tokenizer.AbstractTokenItem;
import it.jrc.lt.core.component.tokenizer.AbstractTokenizer;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnnotationItem implements Comparable<AnnotationItem> {

    protected InputFeatureStructure fs;
    /**
     * Inclusive offsets into the source text: posTo is the index of the last character, so a span
     * covers posTo - posFrom + 1 characters.
     */
    protected int posFrom, posTo;
    protected String match;
    protected String inLineOpeningTag; //to consider for inline annotation
    protected String inLineClosingTag; //to consider for inline annotation

    //the Annotation item starts from an Input Feature Structure with its collocation of meaningful Attribute-Value pairs
    public AnnotationItem(InputFeatureStructure fs, GrammarInterpreter myGInt, String text) {
	
	this.fs = fs;
        posFrom = fs.getStart();
        posTo = fs.getEnd();
	
        // The end is inclusive, hence the + 1; this local value is used only to locate the signal.
        String match = text.substring(posFrom, posTo + 1);
	
	int intType=fs.getType();
	int numAttrValPairs=fs.getLen();

        for (int l = 0; l < numAttrValPairs; l++) {
          
	       String attributeName= myGInt.getAttributeName(intType,l);

        // A non-empty signal narrows the span to where the signal first occurs in the match.
        // Example: start 10, match "the week before", signal "before": indexOf gives 9, so posFrom
        // becomes 19 and posTo becomes 24.
        if (attributeName.equalsIgnoreCase("signal")) {
        String signal = fs.getValue(l);
        if (!signal.equals("")) {
        posFrom += match.indexOf(signal);
        // posTo is set from the signal's length, so the span ends on the signal's last character.
        posTo = posFrom + signal.length() - 1;
        } //end if "!signal.equals("")"
	} //end if attributeName.equalsIgnoreCase("signal") 	
       } //end for 
         } //end constructor

    public AnnotationItem() {
	}


    public InputFeatureStructure getInputFeatureStructure() {
	return fs;
    }

    public int getPosFrom() {
	return posFrom;
    }

    public int getPosTo() {
	return posTo;
    }
    
    public void setPosFrom(int posFrom) {
	this.posFrom = posFrom;
    }

    public void setPosTo(int posTo) {
	this.posTo = posTo;
    }

    public String getMatch() {
	return match;
    }

    public String getInLineOpeningTag() {
	return inLineOpeningTag;
    }

    public String getInLineClosingTag() {
	return inLineClosingTag;
    }

    //the static method that performs the inline annotation
    public static String inLineAnnotate(String text, ArrayList<AnnotationItem> annotations){

		// Expects annotations in ascending start order without overlaps, because each offset is
		// shifted only by the tags inserted before it; frontier marks the end of the last tagged
		// span, so a search never matches text that is already wrapped.
		String matched = new String();
		String tagged = new String();
		int total_translation = 0; // difference in length caused in the text by tags
		int frontier = 0;
		
		for (AnnotationItem annotation : annotations) {

		// Reads the span out of the partly tagged text by shifting its original offsets by the tag
		// length inserted so far.
		matched = text.substring(annotation.getPosFrom() + total_translation, annotation.getPosTo() + total_translation + 1);
		tagged = annotation.getInLineOpeningTag() + matched + annotation.getInLineClosingTag();
		Pattern pattern1 = Pattern.compile(Pattern.quote(matched));
		Matcher m1 = pattern1.matcher(text);
		// Replaces the first occurrence of the span text at or after frontier, which need not be
		// the one at the computed offset; text before frontier is left as it is.
		if (m1.find(frontier)){
			String annotateduptonow = text.substring(0, frontier);
			String newannotationpart = text.substring(frontier).replaceFirst(Pattern.quote(m1.group()), Matcher.quoteReplacement(tagged));
			text = annotateduptonow.concat(newannotationpart);
			// Adds the length of the inserted tags. Example: a 20-char opening tag plus
			// an 8-char closing tag gives a shift of 28.
			total_translation = total_translation + tagged.length() - matched.length();
			frontier = annotateduptonow.length() + newannotationpart.indexOf("<TIMEX2") + tagged.length();
		}
		else{
			// If the span text is not found, the text, the shift and the frontier all stay
			// unchanged and only a message is printed.
			System.out.println("PROBLEMS O MATCHING ITEM!");
		}
		}
		return text;
	}
    
    
    
    
    
    //items are ordered by their start position
	@Override
	public int compareTo(AnnotationItem item) {
		// Sorts by start offset only, so items with equal starts compare as equal.
		int compareStartPos = item.getPosFrom();
		// ascending order
		return this.getPosFrom() - compareStartPos;
	}
    
	/**
	 * Stores the sentence grouping on the extraction, then maps each timex to one event mention
	 * from the same sentence. Events whose tense is NONE are never chosen, and a timex with no
	 * such candidate maps to null.
	 */
	public static HashMap<SimpleTimexItem, EventMentionItem> EventTimexPairing(ArrayList<AnnotationItem> items, String text, AbstractTokenizer myTok, AbstractSentenceSplitter mySP, Timex3Extraction extraction){
		
		HashMap<SimpleTimexItem, EventMentionItem> mapping = new HashMap<SimpleTimexItem, EventMentionItem>();
		
		HashMap<AbstractSentenceItem, ArrayList<AnnotationItem>> sentenceMap = computeSentenceMap(items, text, myTok, mySP);
			
		extraction.setSentenceMapping(sentenceMap);

		for (AbstractSentenceItem sentence: sentenceMap.keySet()){
		
			for (AnnotationItem item : sentenceMap.get(sentence)){
			
				if (item instanceof SimpleTimexItem){
					double min_dist = 100;
					String current_tense = "NONE";
					EventMentionItem closest = null;
					for (AnnotationItem item1 : sentenceMap.get(sentence)){
					
						if (item1 instanceof EventMentionItem){
						
							// While current_tense is NONE, the first event with a tense is taken
							// whatever its distance; after that, only a strictly closer event with
							// a tense replaces it. Example: candidates at distances 120, 3 and 5
							// give 120 first, then 3, which is kept.
							if (!current_tense.equalsIgnoreCase("NONE")){
								if (item.computeWheightedTokenDistance(item1, text, myTok) < min_dist && !((EventMentionItem)item1).getTense().equalsIgnoreCase("NONE")){
									closest = ((EventMentionItem)item1);
									min_dist = item.computeWheightedTokenDistance(item1, text, myTok);
								}
							}
						
							else
								if (item.computeWheightedTokenDistance(item1, text, myTok) < min_dist && !((EventMentionItem)item1).getTense().equalsIgnoreCase("NONE")){
									closest = ((EventMentionItem)item1);
									min_dist = item.computeWheightedTokenDistance(item1, text, myTok);
									current_tense = ((EventMentionItem)item1).getTense();
								}
								else
									if (!((EventMentionItem)item1).getTense().equalsIgnoreCase("NONE")){
										closest = ((EventMentionItem)item1);
										min_dist = item.computeWheightedTokenDistance(item1, text, myTok);
										current_tense = ((EventMentionItem)item1).getTense();
									}
									
					}
					}
				
					mapping.put((SimpleTimexItem)item, closest);
				}
			}
			
		}
		return(mapping);
	}
	
	
	/**
	 * Returns the index of the token that starts where the feature structure starts. The whole
	 * text is tokenized on each call, and if no token starts there a message goes to stderr and
	 * the token count is returned.
	 */
	public static int findTokenNumber (InputFeatureStructure fs, String text, AbstractTokenizer myTok){
		ArrayList<AbstractTokenItem> tokens = myTok.tokenize(text);
		int count = 0;
		try{
			for (AbstractTokenItem token: tokens){
				if (token.getStart() == fs.getStart()){
					break;
				}
				count++;
			}
			
			if(count==tokens.size())
				throw new NoTokenPositionException("NO POSITION COULD BE RETURNED FOR FEATURE STRUCTURE");
		}
		catch (NoTokenPositionException e){
			System.err.println(e.getStackTrace());
		}
		return(count);
	}
		
	public static int findTokenNumber (AnnotationItem item, String text, AbstractTokenizer myTok){
		ArrayList<AbstractTokenItem> tokens = myTok.tokenize(text);

		int count = 0;
		try{
			for (AbstractTokenItem token: tokens){
				if (token.getStart() == item.getPosFrom()){
					break;
				}
				count++;
			}
			
			if(count==tokens.size())
				throw new NoTokenPositionException("NO POSITION COULD BE RETURNED FOR FEATURE STRUCTURE");
		}
		catch (NoTokenPositionException e){
			System.err.println(e.getStackTrace());
		}
		return(count);
	}		

	
	/**
	 * Distance in tokens between the starts of the two items, halved when this item comes later.
	 * Example: this item at token 10 and the other at 6 gives 0.5*4 = 2; the other at 14 gives 4.
	 */
	public double computeWheightedTokenDistance(AnnotationItem item, String text, AbstractTokenizer myTok){

		if (findTokenNumber(this, text, myTok) - findTokenNumber(item, text, myTok) > 0){
			return(0.5*Math.abs(findTokenNumber(this, text, myTok) - findTokenNumber(item, text, myTok)));
		}
		
		else{
			return(Math.abs(findTokenNumber(this, text, myTok) - findTokenNumber(item, text, myTok)));
	}
	}

	
	/**
	 * True only when item1 starts strictly inside item2 and ends after it, so the test works in
	 * one direction. Example: [8,15] against [5,10] is true, and [5,10] against [8,15] is false.
	 */
	protected static boolean overlaps(AnnotationItem item1, AnnotationItem item2){
		if (item1.getPosFrom() > item2.getPosFrom() && item1.getPosFrom() < item2.getPosTo() && item1.getPosTo() > item2.getPosTo()){
			return(true);
		}
		else
			return(false);
	}
	
	/**
	 * True when item1 lies within item2 with at least one bound strictly inside, so identical
	 * spans are not nested. Example: [5,9] in [5,12] is true; [5,12] in [5,12] is false.
	 */
	protected static boolean nested(AnnotationItem item1, AnnotationItem item2){
		if ((item1.getPosFrom() >= item2.getPosFrom() && item1.getPosTo() < item2.getPosTo()) || (item1.getPosFrom() > item2.getPosFrom() && item1.getPosTo() <= item2.getPosTo())){
			return(true);
		}
		else
			return(false);
		
	}
	
	protected static boolean coincides(AnnotationItem item1, AnnotationItem item2){
		if (item1.getPosFrom() == item2.getPosFrom() && item1.getPosTo() == item2.getPosTo()){
			return(true);
		}
		else
			return(false);
	}
	
	
	
	/**
	 * Gives each sentence a list of the event and timex items whose start falls in its start..end
	 * range, both ends inclusive. Other item kinds are left out, and a sentence with no items gets
	 * an empty list.
	 */
	public static HashMap<AbstractSentenceItem, ArrayList<AnnotationItem>> computeSentenceMap(ArrayList<AnnotationItem> items, String text, AbstractTokenizer myTok, AbstractSentenceSplitter mySP){
		
		ArrayList<AbstractTokenItem> tokens = myTok.tokenize(text);
		ArrayList<AbstractSentenceItem> sentenceItems = mySP.segment(text, tokens);
		HashMap<AbstractSentenceItem, ArrayList<AnnotationItem>>sentenceMap = new HashMap<AbstractSentenceItem, ArrayList<AnnotationItem>>();
		
		for (AbstractSentenceItem sentence: sentenceItems){
			ArrayList<AnnotationItem> sentenceAnnotations = new ArrayList<AnnotationItem>();
			for (AnnotationItem item : items){
				if (item instanceof EventMentionItem  || item instanceof SimpleTimexItem)
					if(sentence.getStart() <= item.posFrom && item.posFrom <= sentence.getEnd()){
						sentenceAnnotations.add(item);
						
					}
			}
			sentenceMap.put(sentence, sentenceAnnotations);
		}
		
		return(sentenceMap);
		
	}

	/**
	 * Same grouping as computeSentenceMap, for timex items only.
	 */
	public static HashMap<AbstractSentenceItem, ArrayList<SimpleTimexItem>> computeSentenceMapTimexes(ArrayList<SimpleTimexItem> items, String text, AbstractTokenizer myTok, AbstractSentenceSplitter mySP){
		
		ArrayList<AbstractTokenItem> tokens = myTok.tokenize(text);
		ArrayList<AbstractSentenceItem> sentenceItems = mySP.segment(text, tokens);
		HashMap<AbstractSentenceItem, ArrayList<SimpleTimexItem>>sentenceMap = new HashMap<AbstractSentenceItem, ArrayList<SimpleTimexItem>>();
		
		for (AbstractSentenceItem sentence: sentenceItems){
			ArrayList<SimpleTimexItem> sentenceAnnotations = new ArrayList<SimpleTimexItem>();
			for (SimpleTimexItem item : items){
					if(sentence.getStart() <= item.posFrom && item.posFrom <= sentence.getEnd()){
						sentenceAnnotations.add(item);
						
					}
			}
			sentenceMap.put(sentence, sentenceAnnotations);
		}
		
		return(sentenceMap);
		
	}
	

     
}
