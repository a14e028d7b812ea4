/*
 * Holds an event mention with its class, tense, stem and id, built from an EventMention by mapping
 * its one-letter codes through two static tables. The static cleanups walk a list with a
 * ListIterator, comparing each element only with the one just before it, remove items in place and
 * return the same list.
 */
package it.jrc.langtech.timex.annotation;

import it.jrc.langtech.nexus.entity.EventMention;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

public class EventMentionItem extends AnnotationItem {

	private String classe;
	private String tense;
	private String stem;
	private int id;
	
	/**
	 * Class codes; in the EventMention constructor an unlisted code becomes OCCURRENCE and a null
	 * code gives an empty class.
	 */
	private static HashMap<String, String> classValues = initializeClassValues();
	
	private static HashMap<String, String> initializeClassValues(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("r", "REPORTING");
		map.put("p", "PERCEPTION");
		map.put("a", "ASPECTUAL");
		map.put("i", "I_ACTION");
		map.put("s", "I_STATE");
		map.put("x", "STATE");
		map.put("o", "OCCURRENCE");
		map.put("-", "OCCURRENCE");
		return(map);
	}
	
	/**
	 * Tense codes; both "s" and "i" mean PAST. An unknown code makes the tense NONE in the constructor.
	 */
	private static HashMap<String, String> tenseValues = initializetenseValues();
	
	private static HashMap<String, String> initializetenseValues(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("s", "PAST");
		map.put("i", "PAST");
		map.put("p", "PRESENT");
		map.put("f", "FUTURE");
		map.put("NONE", "NONE");
		map.put("", "NONE");
		map.put("-", "NONE");
		return(map);	
	}

	
	
	/**
	 * Only the span and feature structure are set, through the superclass; class, tense, stem and
	 * id keep their defaults.
	 */
	public EventMentionItem(InputFeatureStructure currentFs, GrammarInterpreter myGrammar, int intType, String type, String inputText, int docID) {
		super(currentFs, myGrammar, inputText);
		
 	}
	
	/**
	 * Class, tense and stem come from item slots 1, 2 and 3 of the mention; a null stem becomes
	 * empty.
	 */
	public EventMentionItem(EventMention em, int event_id) throws Exception{
		this.posFrom = em.getPosFrom();
		this.posTo = em.getPosTo();
		this.match = em.getText();
		if (em.getItemStringValue(1)!=null){
			if (classValues.get(em.getItemStringValue(1)) != null)
				this.classe = classValues.get(em.getItemStringValue(1));
			else this.classe = "OCCURRENCE";
		}
		else
			this.classe = "";
		// A missing tense code, or one not in the table, gives NONE.
		this.tense = (em.getItemStringValue(2)!=null && tenseValues.get(em.getItemStringValue(2))!=null)? tenseValues.get(em.getItemStringValue(2)): "NONE";
		this.stem = (em.getItemStringValue(3)!=null)? em.getItemStringValue(3) : "";
		this.id = event_id;
	}
	
	public String getClasse(){
		return(this.classe);
	}
	
	public String getTense(){
		return(this.tense);
	}

	public String new_event(){
		return(this.tense);
	}	
	
	public String getStem(){
		return(this.stem);
	}
	
	public int getId(){
		return(this.id);
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("posFrom: "+posFrom);
		sb.append("\n");
		sb.append("posTo: "+posTo);
		sb.append("\n");
		sb.append("match: "+match);
		sb.append("\n");
		sb.append("classe: "+classe);
		sb.append("\n");
		sb.append("tense: "+tense);
		sb.append("\n");
		sb.append("stem: "+stem);
		sb.append("\n");
		return sb.toString();
	}
	
	
	public static ArrayList<EventMentionItem> removeDuplicates(ArrayList<EventMentionItem> events){
		
		
	    // Keeps the earlier of two neighbours when the later one overlaps or nests in it. For
	    // identical spans the earlier one is dropped only when its tense is NONE, and otherwise
	    // the later one is dropped.
	    ListIterator<EventMentionItem> it1 = events.listIterator();

	    while (it1.hasNext()) {
	    	if (it1.hasPrevious()){
	    		// The previous/next pair reads old_event again and leaves the cursor in place, so
	    		// the next call returns new_event and remove() drops that one.
	    		EventMentionItem old_event = it1.previous();
	    		it1.next();
	    		EventMentionItem new_event = it1.next();
	
		    	if (overlaps(new_event, old_event) || nested(new_event, old_event)){
		    		it1.remove();
		    
		    	}
		    	else 
		    		if (coincides(new_event, old_event)){
		    			if (old_event.getTense().equalsIgnoreCase("NONE")){
					    		// step back to the old event and drop it instead
					    		it1.previous();
					    		it1.previous();
					    		it1.remove();
					    		// Moves the cursor back past new_event so that the loop compares
					    		// it with the element that follows.
					    		it1.next();
		    					}
		    			else{
				    			it1.remove();
					    		}
		    		}
	    	}
	    	else
	    		it1.next();
	    }

		return(events);
	}
	
	/**
	 * Favours timexes: when two neighbours overlap, nest in either direction or coincide, a later
	 * event is dropped, and a later timex causes the earlier item, of either kind, to be dropped.
	 */
	public static ArrayList<AnnotationItem> removeEventTimexOverlaps(ArrayList<AnnotationItem> items){
		
		
	    ListIterator<AnnotationItem> it1 = items.listIterator();

	    while (it1.hasNext()) {
	    	if (it1.hasPrevious()){
	    		AnnotationItem old_item = it1.previous();
	    		it1.next();
	    		AnnotationItem new_item = it1.next();
	
		    	if (overlaps(new_item, old_item) || nested(new_item, old_item) || nested(old_item, new_item) || coincides(new_item, old_item)){
		    		if (new_item instanceof EventMentionItem){
		    			it1.remove();
		    		}
		    		else
		    			if (new_item instanceof SimpleTimexItem){
			    				// step back to the old item and drop it, keeping the timex
			    				it1.previous();
			    				it1.previous();
			    				it1.remove();
			    				it1.next();
		    			}
	
		    	}
	    	}
	    	else
	    		it1.next();
	    }

		return(items);
	}
	

}
