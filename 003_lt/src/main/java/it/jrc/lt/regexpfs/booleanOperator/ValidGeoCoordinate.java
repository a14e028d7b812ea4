package it.jrc.lt.regexpfs.booleanOperator;

import selritor.util.strings.StringFunctions;

/** The boolean operator performs a verification of the whether the 
 * submitted arguments represent a valid geographical longitude or latitude coordinate.
 */
public class ValidGeoCoordinate extends BooleanOperator {	

	/**
	 * The type argument selects the kind: "LT" for latitude, "LG" for longitude.
	 */
	private final static byte LAT = 0;
	private final static byte LONG = 1;
	private final static byte UNDEF = 2;
			
	public boolean computeValue(String[] args) {		
		if(args==null) return false;
		if(args.length!=4) return false;
		if(args[0]==null||args[1]==null) return false;
		
		String type = args[0];
		String degree = args[1];
		String minute = args[2];
		String second = args[3];
		
		// without type or degree nothing is verified
			if(args[0].length()<=0||args[1].length()<=0) return true;
				
			try {
												
				// type of coordinate (lat or long)
				byte typeCo = 
					type.compareTo("LT")==0 ? 
					LAT : type.compareTo("LG")==0 ? 
					LONG : UNDEF;
				// Any type other than exactly "LT" or "LG" fails, so case matters.
				if(typeCo==UNDEF) return false;
				
				// degree
				int deg = Integer.valueOf(StringFunctions.removeWhitespaces(degree));			
				// Only upper bounds are checked: latitude may go up to 90 and longitude up to 180,
				// both inclusive.
				if(typeCo==LAT && deg>90) return false;
				if(typeCo==LONG && deg>180) return false; 
				
				// Minutes and seconds are optional, and null or empty skips them. Seconds may be
				// fractional, e.g. 59.5 passes and 60 fails.
				if(minute!=null && minute.length()>0) {
					int min = Integer.valueOf(StringFunctions.removeWhitespaces(minute));
					if(!(min<60)) return false;
				}
				
				if(second!=null && second.length()>0) {
					double sec = Double.valueOf(StringFunctions.removeWhitespaces(second));
					if(sec>=60) return false;					
				}
									
			} catch(Exception e) { return false; }
			
		return true;
	}
	
	public String getName() {return "ValidGeoCoordinate";}
}
