package it.jrc.lt.regexpfs.booleanOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Checks whether Granularity args [0] precedes the Granularity of args[1] (where the possible granularities are listed in the enum Granularity below).
 */
public class Precedes extends BooleanOperator {

    /** List holding the defined order for granularities */
    static List<Granularity> granularities = defineGranularityOrder();

	/**
	 * Compute the value to return from this boolean operator.
	 * @param args
	 * @return true if the granularity of the first argument is the granularity preceding the granularity of the second argument
	 */
	@Override
	public boolean computeValue(String[] args) {
		if ( null == args ) {
			return false;
		}
		if ( args.length != 2) {
			return false;
		}
		
        // Names are looked up case-sensitively, so "Year" counts as unknown and gives false.
        if( args[0]!=null ) {
            if( Granularity.getGranularity(args[0])==null)
                return false;
        } else
            return false;
        
        if( args[1]!=null ) {
            if( Granularity.getGranularity(args[1])==null)
                return false;
        } else
            return false;
        
        // Now we know the values by the args are legitimate
        if (granularities.indexOf(Granularity.getGranularity(args[1])) == granularities.indexOf(Granularity.getGranularity(args[0])) + 1)
            return true;
        else
            return false;
	}
	
	/** defines the order for the granularities */
    private static List<Granularity> defineGranularityOrder() {
        // The order goes from coarsest to finest. Precedes works on list positions, so inserting a
        // granularity here changes which pairs are adjacent.
        List<Granularity> granOrder = new ArrayList<Granularity>();
        granOrder.add(Granularity.getGranularity("decade"));
        granOrder.add(Granularity.getGranularity("year"));
        granOrder.add(Granularity.getGranularity("month"));
        granOrder.add(Granularity.getGranularity("day"));
        granOrder.add(Granularity.getGranularity("hour"));
        return granOrder;
    }

    @Override
	public String getName() {
		return "Precedes";
	}
	
	/** enumeration with the listed attribute.<br>
	 * Attribute values can be obtained with the <CODE>getName()</CODE> method**/
    public enum Granularity
    {
      DECADE("decade"), 
      YEAR("year"), 
      MONTH("month"), 
      DAY("day"), 
      HOUR("hour");

      private final String granularityName;
      private final static  HashMap<String, Granularity> myGranularities = 
    		  new HashMap<String, Granularity>();
      
      static {
        // The map is filled here and not in the constructor, because enum constants are built
        // before this static field is initialized.
        Granularity[] grans = values();
        for( Granularity c: grans )
          myGranularities.put(c.granularityName,c);
      }
      private Granularity(String granularityName) {
        this.granularityName = granularityName;
      }
      public String getName() {return granularityName;}
      
      public static Granularity getGranularity(String granularityName) {
        return myGranularities.get(granularityName);
      }
    }
}
