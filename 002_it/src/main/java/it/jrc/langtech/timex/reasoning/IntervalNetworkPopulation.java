/*
 * Gathers the relations for a cluster of documents. Each time expression becomes an event and
 * metrical pair through Interval.buildRelation. Then every ordered pair of distinct metrical
 * intervals gets a relation computed from their bounds.
 */
package it.jrc.langtech.timex.reasoning;

import it.jrc.langtech.timex.GenericTimexItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class IntervalNetworkPopulation {

	public ArrayList<Relation> populateNetworkforTacCluster(HashMap<String, TreeMap<Integer, ArrayList<GenericTimexItem>>> cluster_items){
		
		int int_id = 0;
		ArrayList<Relation> relations = new ArrayList<Relation>();

		for(String doc_id: cluster_items.keySet()){

			TreeMap<Integer, ArrayList<GenericTimexItem>> doc_items = cluster_items.get(doc_id);
			
			for(Integer sentence_id: doc_items.keySet()){

				ArrayList<GenericTimexItem> gtis = doc_items.get(sentence_id);
				
				for (GenericTimexItem gti: gtis) {
					relations.add(Interval.buildRelation(gti, sentence_id, int_id));
					// buildRelation uses int_id and int_id+1, so ids advance by two to stay unique
					// across the cluster.
					int_id = int_id + 2;
				}
			}
		}

    	ArrayList<Interval> metrical_intervals = new ArrayList<Interval>();
    	//Put together intervals of type metrical present inside relations
    	for (Relation rel:relations){
    		// An empty relation from buildRelation has null intervals and throws
    		// NullPointerException here.
    		if(rel.interval1.getType().equalsIgnoreCase("metrical")){
    			metrical_intervals.add(rel.interval1);
    		}
    		if(rel.interval2.getType().equalsIgnoreCase("metrical")){
    			metrical_intervals.add(rel.interval2);
    		}
    	}
    	// Add relations between intervals of type metrical
    	for (Interval inter1:metrical_intervals){
    		for(Interval inter2: metrical_intervals){
    			// Interval does not override equals, so only the same object is skipped; n
    			// metrical intervals add n*(n-1) relations, one per direction.
    			if(!inter1.equals(inter2)){
        			relations.add(new Relation(inter1,inter2));
	    		}
    		}
    	}
    	
		return relations;
	}
}
