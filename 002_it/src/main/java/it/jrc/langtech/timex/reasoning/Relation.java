/*
 * Holds a labelled pair of intervals and derives Allen labels from interval bounds. A label is
 * either given directly or computed by the two-interval constructor, and relation_mapping turns it
 * into the short code the constraint network library receives.
 */
package it.jrc.langtech.timex.reasoning;

import java.util.Date;
import java.util.HashMap;

public class Relation {

    //It's a mapping between relation type and integer with the goal of use the network-constraint library
    public  static HashMap<String,Short> relation_mapping = initializeRelationMapping();
    /**
     * Each label has its own power of two. Lookups are exact and case-sensitive, so a label must
     * be spelled as here, with a space in overlapped by, started by and finished by.
     */
    static HashMap<String,Short> initializeRelationMapping(){
	    relation_mapping = new HashMap<String,Short>();
	    relation_mapping.put("after",new Short((short) 2));
	    relation_mapping.put("before", new Short(( short) 1));
	    relation_mapping.put("contains",new Short( (short) 8));
	    relation_mapping.put("during",new Short( (short) 4));
	    relation_mapping.put("equals",new Short( (short) 4096));
	    relation_mapping.put("finishes",new Short( (short) 1024));
	    relation_mapping.put("overlapped by",new Short( (short) 32));
	    relation_mapping.put("overlaps",new Short( (short) 16));
	    relation_mapping.put("starts",new Short (((short)256)));
	    relation_mapping.put("started by",new Short (((short)512)));
	    relation_mapping.put("finished by",new Short (((short)2048)));
		return relation_mapping;
	
    }

    
	/**
	 * Null when the object comes from the no-argument constructor or when the two-interval
	 * constructor matches no case.
	 */
	public String relation;
	public  Interval interval1;
	public Interval interval2;
	

	public String getRelation() {
		return relation;
	}

	public Relation(String relation,Interval interval1,Interval interval2) {
		this.relation = relation;
		this.interval1 = interval1;
		this.interval2 = interval2;
	}
	
	/**
	 * Labels interval1 against interval2 with the same tests as Interval.CheckRelation. Contains
	 * comes before overlaps here, but the two need opposite right-bound orders and exclude each
	 * other, so the labels agree. When nothing matches, relation stays null rather than an empty
	 * string, for example when interval1 ends exactly as interval2 begins and both last over a
	 * second. Both intervals need non-null bounds.
	 */
	public Relation(Interval interval1,Interval interval2){
		this.interval1 = interval1;
		this.interval2 = interval2;
        if(interval1.getRight_bound().before(interval2.getLeft_bound())){
        	this.relation = "before";
        }else{
            if(interval1.getLeft_bound().after(interval2.getRight_bound())){
            	this.relation = "after";
            }else{
            	if(interval1.getLeft_bound().before(interval2.getLeft_bound())&&interval1.getRight_bound().after(interval2.getRight_bound())){
            		this.relation = "contains";
            	}else{
	            	if(interval1.getRight_bound().after(interval2.getLeft_bound())&&interval1.getLeft_bound().before(interval2.getLeft_bound())&&interval1.getRight_bound().before(interval2.getRight_bound())){
	            		this.relation = "overlaps";
	            	}else{
	                	if(interval1.getRight_bound().after(interval2.getRight_bound())&&interval1.getLeft_bound().before(interval2.getRight_bound())&&interval1.getLeft_bound().after(interval2.getLeft_bound())&&!Equals(interval1.getLeft_bound(), interval2.getLeft_bound())){
	                		this.relation = "overlapped by";
	                	}else{
		                	if (Equals(interval1.getLeft_bound(), interval2.getLeft_bound())&&interval1.getRight_bound().before(interval2.getRight_bound())){
		                		this.relation = "starts";
		                	}else{
		                		if (interval1.getLeft_bound().after(interval2.getLeft_bound())&&interval1.getRight_bound().before(interval2.getRight_bound())){
		                	    	this.relation = "during";
		                	    } else {
				                    if(Equals(interval1.getRight_bound(), interval2.getRight_bound()) && interval1.getLeft_bound().after(interval2.getLeft_bound())){
				                    	this.relation = "finishes";
				                    }else{
					                    if(Equals(interval1.getRight_bound(), interval2.getRight_bound()) && Equals(interval1.getLeft_bound(), interval2.getLeft_bound())){
					                    	this.relation = "equals";
					                    }else if(Equals(interval1.getRight_bound(), interval2.getRight_bound()) && interval1.getLeft_bound().before(interval2.getLeft_bound())){
					                    	this.relation = "finished by";
					                    }else if(Equals(interval1.getLeft_bound(), interval2.getLeft_bound()) && interval1.getRight_bound().after(interval2.getRight_bound())){
					                    	this.relation = "started by";
					                    }
				                    }
		                	    }
		                	}
	                	}
	            	}
            	}
            }
        }
	}

	
	/**
	 * All fields stay null; buildRelation returns this when no branch assigns a label.
	 */
	public Relation(){}

	
    // Two dates are considered equal when they differ by at most one second
    static boolean Equals(Date a,Date b){
    	if (Math.abs(a.getTime()-b.getTime())<=1000){
    		return true;
    	}else{
    		return false;
    	}
    }
	
}
