/*
 * Turns extracted time expressions into intervals and labels how intervals relate in Allen's
 * interval algebra. buildRelation reads a GenericTimexItem's type, granularity and calendar, and
 * widens that calendar to the start and end of the unit the granularity names. It then pairs an
 * event interval that has no bounds with the resulting metrical interval under a relation label.
 * The static field lists and granularity maps drive the widening: each calendar field finer than
 * the granularity is set to its actual minimum on the left bound and its actual maximum on the
 * right. CheckRelation labels two bounded intervals, and its second form asks a constraint network
 * whether an event can hold a given relation to a reference interval.
 */
package it.jrc.langtech.timex.reasoning;

import it.jrc.langtech.timex.GenericTimexItem;
import it.jrc.langtech.timex.PeriodItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.allen.temporalintervalrelationships.Constraint;
import org.allen.temporalintervalrelationships.ConstraintNetwork;
import org.allen.temporalintervalrelationships.Node;

/**
 * The constructor sets the type: metrical intervals carry both bounds, event intervals carry none
 * and are placed only through relations, and the Date constructor builds a bounded interval typed
 * none.
 */
public class Interval {
	
	// Fields in the metrical model where temporal reasoning is made
	public static ArrayList<Double> month_based_fields = setmonthbasedFields();
	/**
	 * Calendar field codes run from coarsest to finest, and the widening loops walk them in this
	 * order. So the month is already January or December when the day's actual minimum or maximum
	 * is read, which gives 31 for December rather than the anchor month's length. The codes are
	 * stored as doubles so they compare directly with the granularity codes in the dimension maps.
	 */
	static ArrayList<Double> setmonthbasedFields() {	 
	    ArrayList<Double> month_based_fields = new ArrayList<Double>();
    	month_based_fields.add(new Integer(GregorianCalendar.YEAR).doubleValue()); 
		month_based_fields.add(new Integer(GregorianCalendar.MONTH).doubleValue());
		month_based_fields.add(new Integer(GregorianCalendar.DAY_OF_MONTH).doubleValue());
		month_based_fields.add(new Integer(GregorianCalendar.HOUR_OF_DAY).doubleValue());
		month_based_fields.add(new Integer(GregorianCalendar.MINUTE).doubleValue());
		month_based_fields.add(new Integer(GregorianCalendar.SECOND).doubleValue());
	    return month_based_fields;
	}

	public static ArrayList<Double> week_based_fields = setweek_basedFields();
	/**
	 * Same order with DAY_OF_WEEK in place of DAY_OF_MONTH, used only for week granularity. Its
	 * code 2.0 leaves year and month alone and resets day of week, hour, minute and second.
	 */
	static ArrayList<Double> setweek_basedFields() {	    
    	ArrayList<Double> week_based_fields = new ArrayList<Double>();
    	week_based_fields.add(new Integer(GregorianCalendar.YEAR).doubleValue()); 
		week_based_fields.add(new Integer(GregorianCalendar.MONTH).doubleValue());
		week_based_fields.add(new Integer(GregorianCalendar.DAY_OF_WEEK).doubleValue());
		week_based_fields.add(new Integer(GregorianCalendar.HOUR_OF_DAY).doubleValue());
		week_based_fields.add(new Integer(GregorianCalendar.MINUTE).doubleValue());
		week_based_fields.add(new Integer(GregorianCalendar.SECOND).doubleValue());
	    return week_based_fields;
	}
	
	public static HashMap<String,Double> monthbased_dimensions = initializeMonthBasedDimensions();
	/**
	 * Maps a granularity name to the code of the finest calendar field it keeps, so the loops
	 * reset every field with a larger code; month at 2.0 keeps year and month and resets day,
	 * hour, minute and second. decade sits below every field at 0.0. century, season and week have
	 * no entry, and looking one up returns null, which throws NullPointerException when unboxed
	 * for a comparison. The method fills the static field and also returns it, so the initializer
	 * assigns the same map.
	 */
	static HashMap<String,Double> initializeMonthBasedDimensions() {	    
    	monthbased_dimensions = new HashMap<String, Double>();

    	monthbased_dimensions.put("decade", 0.0);
    	monthbased_dimensions.put("year", 1.0);
    	monthbased_dimensions.put("month", 2.0);
    	monthbased_dimensions.put("day", 5.0);
    	monthbased_dimensions.put("hour", 11.0);
    	monthbased_dimensions.put("minute", 12.0);
    	monthbased_dimensions.put("second", 13.0);
	    return monthbased_dimensions;
	}
	
	public static HashMap<String,Double> weekbased_dimensions = initializeweekbased_dimensions();
	/**
	 * Only the week entry is read in this file, always against week_based_fields.
	 */
	static HashMap<String,Double> initializeweekbased_dimensions() {	    
    	weekbased_dimensions = new HashMap<String, Double>();

    	weekbased_dimensions.put("week", 2.0);
    	weekbased_dimensions.put("day", 5.0);
    	weekbased_dimensions.put("hour", 11.0); 
    	weekbased_dimensions.put("minute", 12.0);
    	weekbased_dimensions.put("second", 13.0);
	    return weekbased_dimensions;
	}
	
    // Fields characterizing an interval in terms of id, sentence_id, type
    	private int id;
    	private int sentence_id;
    	private String type;
    // Fields holding starting and ending date of an interval. Left_bound represents the starting point, Right_bound represent the ending point
    	private Date left_bound;
    	private Date right_bound;
    	/**
    	 * Matched text and granularity name, copied from the GenericTimexItem by buildRelation;
    	 * both stay null for intervals built from a Date or with no arguments.
    	 */
    	private String timex;
    	private String granularity;
		public String getTimex() {
			return timex;
		}
    	
    	/**
    	 * Bounds are stored as given, with no check that either is non-null or that left precedes
    	 * right.
    	 */
    	public Interval(int id, int sentence_id, Date left_bound, Date right_bound, String timex, String granularity){
    		this.type = "metrical"; // Interval from metrical dimension
    		this.id = id;
    		this.sentence_id = sentence_id;
    		this.left_bound=left_bound;
    		this.right_bound=right_bound;
    		this.timex=timex;
    		this.granularity=granularity;
    	}

    	/**
    	 * Both bounds stay null, so this interval must not reach CheckRelation(Interval, Interval)
    	 * or the Relation(Interval, Interval) constructor, which dereference them.
    	 */
    	public Interval(int id, int sentence_id, String timex, String granularity){
    		this.type = "event"; // Interval for events, missing left and right bounds
    		this.id = id;
    		this.sentence_id = sentence_id;
    		this.timex=timex;
    		this.granularity=granularity;
    	}
    	
    	/**
    	 * Only fields coded above DAY_OF_MONTH are reset, that is hour, minute and second. A Date
    	 * at 15:20:05.250 gives 00:00:00.250 to 23:59:59.250 on the same day, because milliseconds
    	 * are not in the list and keep the value of a_date. id and sentence_id stay 0.
    	 */
    	public Interval(Date a_date){
    		this.type = "none"; // Interval spanning the day that contains the given Date
    		GregorianCalendar gc1 = new GregorianCalendar();
    		gc1.setTime(a_date);
    		GregorianCalendar gc2 = new GregorianCalendar();
    		gc2.setTime(a_date);
    	    		
        	for(Double field: Interval.month_based_fields) {
        		if (field > new Integer(GregorianCalendar.DAY_OF_MONTH).doubleValue()) {
            		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
            		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
        		}
        	}
    		this.left_bound = gc1.getTime();
    		this.right_bound = gc2.getTime();

    	}
    
    	public Interval(){
    		this.type = "event"; // Interval for events, missing left and right bounds
    	}
    	
    	/**
    	 * Every branch that sets a label makes an event interval with id int_id and a metrical
    	 * interval with id int_id+1, so callers step ids by two. Widening works on clones, leaving
    	 * the calendar objects the item returns unchanged. Three cases return the Relation made on
    	 * the first line, whose fields are all null: any other type, a fuzzy timex2 value other
    	 * than the three references, or an infinite period anchored neither STARTING nor ENDING.
    	 */
    	public static Relation buildRelation(GenericTimexItem gti, int sent_id, int int_id){
    		Relation rel = new Relation();
    		if(gti.gettype().equalsIgnoreCase("fuzzy_time")){ //Fuzzy Time bounds come from the anchor timex
        		GregorianCalendar gc1 = (GregorianCalendar) (gti.anchor_timex.getcalendar().clone());
        		GregorianCalendar gc2 = (GregorianCalendar) (gti.anchor_timex.getcalendar().clone());
        		
        		// The field > 1 test keeps the year fixed, so decade, coded 0, spans only the
        		// anchor's year here. century and season are absent from the map and throw
        		// NullPointerException.
        		if(gti.getgran().equalsIgnoreCase("week"))
            		for(Double field: Interval.week_based_fields) {
            			if(field > Interval.weekbased_dimensions.get(gti.getgran())&&(field>1)) {
                    		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
                    		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));	
            			}
            		}
            		else
            			for(Double field: Interval.month_based_fields) {
            				// With month granularity, an anchor on the 15th at 14:30 widens from
            				// the 1st at 00:00:00 to the month's last day at 23:59:59; with year,
            				// it widens from January 1 to December 31.
            				if (field > Interval.monthbased_dimensions.get(gti.getgran())&&(field>1)) {
                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
            				}
            			}
    			Interval interval1 = new Interval(int_id,sent_id, gti.getMatch(), gti.getgran());
    			Interval interval2 = new Interval(int_id+1,sent_id, gc1.getTime(), gc2.getTime(), gti.getMatch(), gti.getgran());

	    		// The timex2 value picks the event's place relative to the widened anchor; any
	    		// other value leaves rel empty even though both intervals were built.
	    		if (gti.getTimex2Value().equalsIgnoreCase("PAST_REF")){
	    			rel = new Relation("before",interval1,interval2);
	    		} else if (gti.getTimex2Value().equalsIgnoreCase("FUTURE_REF")) {
	    			rel = new Relation("after",interval1,interval2);
	    		} else if (gti.getTimex2Value().equalsIgnoreCase("PRESENT_REF")) {
	    			rel = new Relation("during",interval1,interval2);
	    		}
    		}else{		
	    		if(gti.gettype().equalsIgnoreCase("date")) { //Date fill both right and left bounds
	        		GregorianCalendar gc1 = (GregorianCalendar) (gti.getcalendar().clone());
	        		GregorianCalendar gc2 = (GregorianCalendar) (gti.getcalendar().clone());
	        		
	        		if(gti.getgran().equalsIgnoreCase("week"))
	            		for(Double field: Interval.week_based_fields) {
	            			if (field > Interval.weekbased_dimensions.get(gti.getgran())) {
	                    		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
	                    		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
	            			}
	            		}
	            		else
	            			if(gti.getgran().equalsIgnoreCase("century")) {
	                    		// Field 1 is the year code, as year maps to 1.0 above. The bounds
	                    		// move 50 years each way and then every finer field is reset, so a
	                    		// calendar in 1950 spans the start of 1900 to the end of 2000.
	                    		gc1.add(1, -50);
	                    		gc2.add(1, 50);
		            			for(Double field: Interval.month_based_fields) {
		            				if (field > 1) {
		                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
		                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
		            				}
		            			}
		            		}else 
		            			if(gti.getgran().equalsIgnoreCase("decade")) {
		                    		// Same scheme at five years: a calendar in 1985 spans the
		                    		// start of 1980 to the end of 1990.
		                    		gc1.add(1, -5);
		                    		gc2.add(1, 5);
			            			for(Double field: Interval.month_based_fields) {
			            				if (field > 1) {
			                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
			                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
			            				}
			            			}
			            		}
			            		else
				            		if(gti.getgran().equalsIgnoreCase("season")) {
				                		// Field 5 is the day-of-month code, so this moves 45 days
				                		// back and 44 forward and then resets only hour, minute
				                		// and second, giving a 90-day window counted inclusively.
				                		gc1.add(5, -45);
				                		gc2.add(5, 44);
				            			for(Double field: Interval.month_based_fields) {
				            				if (field > 5) {
				                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
				                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
				            				}
				            			}
				            		}			            	
			            			else
	        	            			for(Double field: Interval.month_based_fields) {
	        	            				// Other granularities use their map code with no field
	        	            				// > 1 guard, so year resets month onward and day
	        	            				// resets hour onward.
	        	            				if (field > Interval.monthbased_dimensions.get(gti.getgran())) {
	        	                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
	        	                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
	        	            				}
	        	            			}
	    			Interval interval1 = new Interval(int_id,sent_id, gti.getMatch(), gti.getgran());
	    			Interval interval2 = new Interval(int_id+1,sent_id, gc1.getTime(), gc2.getTime(), gti.getMatch(), gti.getgran());
	    			// Unlike fuzzy times, a dated expression is always placed during its widened
	    			// span.
	    			rel = new Relation("during",interval1,interval2);
	    		} else {
	    			if(gti.gettype().equalsIgnoreCase("period")){//Interval fill both right and left bounds
	    				
	    				// For an infinite quantity only one boundary is used: STARTING widens
	    				// boundary1 and ENDING widens boundary2.
	    				if (((PeriodItem)gti).getquant().equalsIgnoreCase("infinite")){
	    					
	    					if(((PeriodItem)gti).getanchor_dir().equalsIgnoreCase("STARTING")){
	    						//Bounds taken from the starting boundary of the period
		        				GregorianCalendar gc1 = (GregorianCalendar) (((PeriodItem)gti).getBoundary1().clone());
		    	        		GregorianCalendar gc2 = (GregorianCalendar) (((PeriodItem)gti).getBoundary1().clone());
		    	        		
		    	        		if(gti.getgran().equalsIgnoreCase("week"))
		    	            		for(Double field: Interval.week_based_fields) {
		    	            			if(field > Interval.weekbased_dimensions.get(gti.getgran()) && (field > 1)) {
		    	                    		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
		    	                    		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));	
		    	            			}
		    	            		}
		    	            		else
		    	            			if(gti.getgran().equalsIgnoreCase("century")) {
		                                    gc1.add(1, -50);
		                                    gc2.add(1, 50);
		    		            			for(Double field: Interval.month_based_fields) {
		    		            				if (field > 1) {
		    		                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
		    		                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
		    		            				}
		    		            			}
		    		            		}
		    	        	            	else
		    	        	            			for(Double field: Interval.month_based_fields) {
		    	        	            				// There is no decade or season case in the period
		    	        	            				// branches: decade falls to code 0, where field > 1
		    	        	            				// keeps the year, and season throws
		    	        	            				// NullPointerException.
		    	        	            				if (field > Interval.monthbased_dimensions.get(gti.getgran()) && (field > 1)) {
		    	        	                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
		    	        	                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
		    	        	            				}
		    	        	            			}
	    	        	        Interval interval1 = new Interval(int_id,sent_id, gti.getMatch(), gti.getgran());
	                		    Interval interval2 = new Interval(int_id+1,sent_id, gc1.getTime(), gc2.getTime(), gti.getMatch(), gti.getgran());
	    	        			// Arguments are swapped here: the metrical span is the relation's
	    	        			// first interval and is said to start the event.
	    	        			rel = new Relation("starts",interval2,interval1);
	    					} else {
	    						if(((PeriodItem)gti).getanchor_dir().equalsIgnoreCase("ENDING")) {
		        					//Bounds taken from the ending boundary of the period
			        				GregorianCalendar gc1 = (GregorianCalendar) (((PeriodItem)gti).getBoundary2().clone());
			    	        		GregorianCalendar gc2 = (GregorianCalendar) (((PeriodItem)gti).getBoundary2().clone());
			    	        		
			    	        		if(gti.getgran().equalsIgnoreCase("week"))
			    	            		for(Double field: Interval.week_based_fields) {
			    	            			if(field > Interval.weekbased_dimensions.get(gti.getgran()) && (field > 1)) {
			    	                    		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
			    	                    		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));	
			    	            			}
			    	            		}
			    	            		else
			    	            			if(gti.getgran().equalsIgnoreCase("century")) {
			                                    gc1.add(1, -50);
			                                    gc2.add(1, 50);
			    		            			for(Double field: Interval.month_based_fields) {
			    		            				if (field > 1) {
			    		                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
			    		                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
			    		            				}
			    		            			}
			    		            		}
			    	        	            	else
			    	        	            			for(Double field: Interval.month_based_fields) {
			    	        	            				if (field > Interval.monthbased_dimensions.get(gti.getgran()) && (field > 1)) {
			    	        	                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
			    	        	                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
			    	        	            				}
			    	        	            			}
		                		    Interval interval1 = new Interval(int_id,sent_id, gti.getMatch(), gti.getgran());
		                		    Interval interval2 = new Interval(int_id+1,sent_id, gc1.getTime(), gc2.getTime(), gti.getMatch(), gti.getgran());
			    	        			// Swapped as in the STARTING case, with the metrical span
			    	        			// finishing the event.
			    	        			rel = new Relation("finishes",interval2,interval1);
	    	        		}
	    				}
	    			}else {
		        		// A finite period widens boundary1 down to the start of its unit and
		        		// boundary2 up to the end of its own, so the span covers both boundary
		        		// units whole.
		        		GregorianCalendar gc1 = (GregorianCalendar) (((PeriodItem)gti).getBoundary1().clone());
		        		GregorianCalendar gc2 = (GregorianCalendar) (((PeriodItem)gti).getBoundary2().clone());
		        		
		        		if(gti.getgran().equalsIgnoreCase("week"))
		            		for(Double field: Interval.week_based_fields) {
		            			if(field > Interval.weekbased_dimensions.get(gti.getgran()) && (field > 1)) {
		                    		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
		                    		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));	
		            			}
		            		}
		            		else
		            			if(gti.getgran().equalsIgnoreCase("century")) {
		                            gc1.add(1, -50);
		                            gc2.add(1, 50);
			            			for(Double field: Interval.month_based_fields) {
			            				if (field > 1) {
			                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
			                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
			            				}
			            			}
			            		}
		        	            	else
		        	            			for(Double field: Interval.month_based_fields) {
		        	            				if (field > Interval.monthbased_dimensions.get(gti.getgran()) && (field > 1)) {
		        	                        		gc1.set(field.intValue(), gc1.getActualMinimum(field.intValue()));
		        	                        		gc2.set(field.intValue(), gc2.getActualMaximum(field.intValue()));
		        	            				}
		        	            			}
		    			Interval interval1 = new Interval(int_id,sent_id, gti.getMatch(), gti.getgran());
		    			Interval interval2 = new Interval(int_id+1,sent_id, gc1.getTime(), gc2.getTime(), gti.getMatch(), gti.getgran());
	    			
		    			rel = new Relation("during",interval1,interval2);

	    			}
	    			}
	    		}
	    	   
	    		
		    }
    		return rel;
    	}
    
	/**
	 * Tests run in order and the first match wins, so reordering changes labels. Returns "" when
	 * none matches, e.g. when i1 ends at the very instant i2 begins and both last more than a
	 * second. Both intervals need non-null bounds. Only the starts, finishes, finished by, started by
	 * and equals tests allow one second of slack through Relation.Equals, and overlapped by leaves
	 * out left bounds within it; before and after compare exactly.
	 */
	public static String CheckRelation(Interval i1, Interval i2){
		//Check between two Interval objects the Allen relation
		String result="";
		if(i1.getRight_bound().before(i2.getLeft_bound())){
			result = "before";
		}else{
			if(i1.getLeft_bound().after(i2.getRight_bound())){
				result = "after";
			}else{
				// Bounds are compared strictly here, so i1 = [10:00:00.000, 11:00] against i2 =
				// [10:00:00.500, 12:00] is labelled overlaps rather than starts.
				if(i1.getRight_bound().after(i2.getLeft_bound())&&i1.getLeft_bound().before(i2.getLeft_bound())&&i1.getRight_bound().before(i2.getRight_bound())){
					result = "overlaps";
				}else{
					if(i1.getRight_bound().after(i2.getRight_bound())&&i1.getLeft_bound().before(i2.getRight_bound())&&i1.getLeft_bound().after(i2.getLeft_bound())&&!Relation.Equals(i1.getLeft_bound(), i2.getLeft_bound())){
						result = "overlapped by";
					}else{
						if (Relation.Equals(i1.getLeft_bound(), i2.getLeft_bound())&&i1.getRight_bound().before(i2.getRight_bound())){
							result = "starts";
						}else{
							if (i1.getLeft_bound().after(i2.getLeft_bound())&&i1.getRight_bound().before(i2.getRight_bound())){
								result = "during";
							}else{
								// The strict contains test comes before the one-second started by
								// test, so i1 = [10:00:00.000, 12:00] and i2 = [10:00:00.500,
								// 11:00] are labelled contains.
								if(i1.getLeft_bound().before(i2.getLeft_bound())&&i1.getRight_bound().after(i2.getRight_bound())){
									result = "contains";
								} else {
									// Because this test precedes equals, i1 = [10:00:00.500,
									// 11:00] and i2 = [10:00:00.000, 11:00] are labelled finishes,
									// although both bound pairs are within a second.
									if(Relation.Equals(i1.getRight_bound(),i2.getRight_bound())&&i1.getLeft_bound().after(i2.getLeft_bound())){
										result = "finishes";
									} else {
										if(Relation.Equals(i1.getRight_bound(),i2.getRight_bound())&&Relation.Equals(i1.getLeft_bound(),i2.getLeft_bound())){
											result = "equals";
										} else if(Relation.Equals(i1.getRight_bound(),i2.getRight_bound())&&i1.getLeft_bound().before(i2.getLeft_bound())){
											result = "finished by";
										} else if(Relation.Equals(i1.getLeft_bound(),i2.getLeft_bound())&&i1.getRight_bound().after(i2.getRight_bound())){
											result = "started by";
										}
									}

								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds a three-node network. The metrical and event nodes are linked by the code for
	 * rel.relation. The metrical node is linked to node 999 by the label Relation computes against
	 * ref_interval. The event node is linked to node 999 by rel_string. rel must not be the empty
	 * Relation, and rel_string must be a relation_mapping key, or a NullPointerException is
	 * thrown.
	 */
	public static boolean CheckRelation(Relation rel, Interval ref_interval, String rel_string){
		//Check with path consistency whether the event interval of rel can stand in rel_string to ref_interval
		ConstraintNetwork<Integer> myConstraintNetwork = new ConstraintNetwork();
		// Intervals are chosen by type rather than position, so the swapped starts and finishes
		// relations resolve the same way. A relation whose intervals are both metrical yields
		// interval1 as metrical and interval2 as event.
		Interval metrical_interval = rel.interval1.getType().equalsIgnoreCase("metrical") ? rel.interval1 : rel.interval2;
		Interval event_interval = rel.interval1.getType().equalsIgnoreCase("event") ? rel.interval1 : rel.interval2;
		Node<Integer> node1 = new Node(metrical_interval.getId());
		Node<Integer> node2 = new Node(event_interval.getId());
		myConstraintNetwork.addNode(node1);
		myConstraintNetwork.addNode(node2);
		Constraint<Integer> constraint12 = new Constraint(node2, node1, Relation.relation_mapping.get(rel.relation).shortValue());
		// Node standing for the reference interval
		Node<Integer> node999 = new Node(999);
		myConstraintNetwork.addNode(node999);
		// Needs ref_interval and the metrical interval bounded; if no test matches, the label is
		// null and the mapping lookup throws NullPointerException.
		String relazione = new Relation(metrical_interval, ref_interval).relation;
		Constraint<Integer> constraint1999 = new Constraint(node1, node999, Relation.relation_mapping.get(relazione).shortValue());
		Constraint<Integer> constraint2999 = new Constraint(node2, node999, Relation.relation_mapping.get(rel_string).shortValue());
		myConstraintNetwork.addConstraint(constraint12);
		myConstraintNetwork.addConstraint(constraint1999);
		// The result of this first run is discarded; constraint2999 is added afterwards, and only
		// the second run's result is returned.
		myConstraintNetwork.pathConsistency();
		myConstraintNetwork.addConstraint(constraint2999);
		return myConstraintNetwork.pathConsistency();
	}

    //Return a string of the Interval's object field
    @Override
    public String toString(){
		// Only metrical intervals print their bounds, so an interval from the Date constructor
		// shows just type none and id 0.
		if (this.type.equalsIgnoreCase("metrical"))
			return " TYPE: " + this.type + " | ID: " + this.id + " | LEFT_BOUND: " + this.left_bound.toString() + " | RIGHT_BOUND " + this.right_bound.toString();
		else
			return " TYPE: " + this.type + " | ID: " + this.id;
	}
    
    
    /* Setter and Getter 
     * 
     */
    
    public void setType(String type) {
		this.type = type;
	}
	/**
	 * Constructors set metrical, event or none, and CheckRelation and the network population code
	 * select intervals by comparing this string case-insensitively.
	 */
	public String getType() {
		return type;
	}
	public void setSentence_id(int sentence_id) {
		this.sentence_id = sentence_id;
	}
	public int getSentence_id() {
		return sentence_id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setRight_bound(Date right_bound) {
		this.right_bound = right_bound;
	}
	public Date getRight_bound() {
		return right_bound;
	}
	public void setLeft_bound(Date left_bound) {
		this.left_bound = left_bound;
	}
	public Date getLeft_bound() {
		return left_bound;
	}
	
}
