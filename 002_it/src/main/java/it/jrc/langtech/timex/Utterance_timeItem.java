package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The Class Utterance_timeItem.
 */
public class Utterance_timeItem extends Date{

	/**
	 * Instantiates a new utterance_time item.
	 *
	 * @param mappings the mappings
	 */
	public Utterance_timeItem(ArrayList<HashMap<String, Integer>> mappings){
		super(mappings);
	
	}
	
	
	/**
	 * Instantiates a new utterance_time item.
	 *
	 * @param fs the fs
	 * @param grammar the grammar
	 * @param text the text
	 * @param mappings the mappings
	 * @param attrIndexMapAbsoluteTime the attr index map absolute time
	 */
	public Utterance_timeItem (InputFeatureStructure fs, GrammarInterpreter grammar, String text, ArrayList<HashMap<String, Integer>> mappings, HashMap<String, Integer> attrIndexMapAbsoluteTime){

		super();

		int start = fs.getStart();
		int end = fs.getEnd();
		setPosFrom(start);
		setPosTo(end);
		// getEnd is inclusive, and substring's end is exclusive, hence the +1.
		setMatch(text.substring(start, end + 1));
		
		// Each lookup unboxes the index, so a key missing from attrIndexMapAbsoluteTime throws
		// NullPointerException.
		this.setyear(fs.getValue(attrIndexMapAbsoluteTime.get("YEAR")));
		this.setmonth(fs.getValue(attrIndexMapAbsoluteTime.get("MONTH")));
		this.setday_of_week(fs.getValue(attrIndexMapAbsoluteTime.get("DAY_OF_WEEK")));
		this.setday_of_month(fs.getValue(attrIndexMapAbsoluteTime.get("DAY_OF_MONTH")));
		// The TIME_OF_DAY key may be absent from the index map. This guard avoids unboxing a null
		// index, whereas every other key read here must be present.
		if (attrIndexMapAbsoluteTime.get("TIME_OF_DAY") != null && fs.getValue(attrIndexMapAbsoluteTime.get("TIME_OF_DAY")) != null)
			this.settime_of_day(fs.getValue(attrIndexMapAbsoluteTime.get("TIME_OF_DAY")));
		this.sethour(fs.getValue(attrIndexMapAbsoluteTime.get("HOUR")));
		this.setminute(fs.getValue(attrIndexMapAbsoluteTime.get("MINUTE")));
		this.setsecond(fs.getValue(attrIndexMapAbsoluteTime.get("SECOND")));
		this.setday_period(fs.getValue(attrIndexMapAbsoluteTime.get("DAY_PERIOD")));
		this.settime_zone_code(fs.getValue(attrIndexMapAbsoluteTime.get("TIME_ZONE_CODE")));
		this.settime_zone_offset(fs.getValue(attrIndexMapAbsoluteTime.get("TIME_ZONE_OFFSET")));

		
		// Calendar.getInstance starts at the current moment, so any hour, minute, second or
		// millisecond not set below keeps the current clock value.
		this.calendar=(GregorianCalendar)Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.parseInt(this.getyear()));
		// mappings.get(1) maps month words to Calendar's zero-based month. Otherwise the month is
		// taken as a number and made zero-based, so "3" becomes 2 (March). A month that is neither
		// mapped nor numeric throws NumberFormatException, as does a null year or day of month.
		calendar.set(Calendar.MONTH, mappings.get(1).get(this.getmonth())!=null?mappings.get(1).get(this.getmonth()):Integer.parseInt(this.getmonth())-1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(this.getday_of_month()));

		if (this.getday_period()==null){
			if (this.gethour()!=null)calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.gethour()));
			if (this.getminute()!=null)calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
			if (this.getsecond()!=null)calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
		} else{
			// The day period must be a key of mappings.get(2). Its value goes to AM_PM, and the
			// hour then goes to the 12-hour HOUR field instead of HOUR_OF_DAY.
			calendar.set(Calendar.AM_PM, mappings.get(2).get(this.getday_period()));
			if (this.gethour()!=null)calendar.set(Calendar.HOUR, Integer.parseInt(this.gethour()) % 12);
			if (this.getminute()!=null)calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
			if (this.getsecond()!=null)calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
		}
		
	
		
        if (this.gettime_zone_code()!=null && !this.gettime_zone_code().equalsIgnoreCase("")){
        	// The code and offset form one ID, such as "GMT" + "+02:00". An ID the platform does
        	// not recognise yields GMT.
        	calendar.setTimeZone(TimeZone.getTimeZone(this.gettime_zone_code()+this.gettime_zone_offset()));
        } else {
        	calendar.setTimeZone(this.gettime_zone_offset()!=null && !this.gettime_zone_offset().equalsIgnoreCase("") ? TimeZone.getTimeZone("GMT"+this.gettime_zone_offset()) : TimeZone.getDefault());
        } 
        
        
		// calendar_nn is cloned before the shift, so it keeps the wall-clock date of the stated zone.
		this.calendar_nn=(GregorianCalendar) calendar.clone();
		// ZONE_OFFSET plus DST_OFFSET is the zone's full offset in milliseconds. For
		// GMT+02:00, 7,200,000 ms are added to the instant.
		if (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)!=0){ // If different from GMT, move time to GMT
			calendar.setTimeInMillis(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

		
		// The calendar is relabelled as GMT, so its fields show the wall-clock time of the stated zone.
		this.setTimex2Value();


	}//Constructor 2	
	
	
	/**
	 * Instantiates a new utterance_time item.
	 *
	 * @param fs the fs
	 * @param grammar the grammar
	 * @param text the text
	 * @param mappings the mappings
	 */
	public Utterance_timeItem (InputFeatureStructure fs, GrammarInterpreter grammar, String text, ArrayList<HashMap<String, Integer>> mappings ){

		super();

		int start = fs.getStart();
		int end = fs.getEnd();
		setPosFrom(start);
		setPosTo(end);
		setMatch(text.substring(start, end + 1));
		
		int numAttrValPairs = fs.getLen();
		String attrName, attrValue;

		// Attribute names are matched without regard to case, and unknown names are ignored. If a
		// name repeats, the last value wins.
		for (int l = 0; l < numAttrValPairs; l++) {
			
			attrName = grammar.getAttributeName(fs.getType(), l);
			attrValue = fs.getValue(l);
			
			if (attrName.equalsIgnoreCase("year")){
				this.setyear(attrValue);
			}else if (attrName.equalsIgnoreCase("month")){
				this.setmonth(attrValue);
			}else if (attrName.equalsIgnoreCase("day_of_week")){
				this.setday_of_week(attrValue);
			}else if (attrName.equalsIgnoreCase("day_of_month")){
				this.setday_of_month(attrValue);
			}else if (attrName.equalsIgnoreCase("hour")){
				this.sethour(attrValue);
			}else if (attrName.equalsIgnoreCase("minute")){
				this.setminute(attrValue);
			}else if (attrName.equalsIgnoreCase("second")){
				this.setsecond(attrValue);
			}else if (attrName.equalsIgnoreCase("day_period")){
				this.setday_period(attrValue);
			}else if (attrName.equalsIgnoreCase("TIME_ZONE_CODE")){
				this.settime_zone_code(attrValue);
			}else if (attrName.equalsIgnoreCase("TIME_ZONE_OFFSET")){
				this.settime_zone_offset(attrValue);
			}else if (attrName.equalsIgnoreCase("RULE")){
				this.setrule(attrValue);
			}

		}
		
		this.calendar=(GregorianCalendar)Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.parseInt(this.getyear()));
		calendar.set(Calendar.MONTH, mappings.get(1).get(this.getmonth())!=null?mappings.get(1).get(this.getmonth()):Integer.parseInt(this.getmonth())-1);
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(this.getday_of_month()));

		if (this.getday_period()==null){
			if (this.gethour()!=null)calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.gethour()));
			if (this.getminute()!=null)calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
			if (this.getsecond()!=null)calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
		} else{
			calendar.set(Calendar.AM_PM, mappings.get(2).get(this.getday_period()));
			if (this.gethour()!=null)calendar.set(Calendar.HOUR, Integer.parseInt(this.gethour()) % 12);
			if (this.getminute()!=null)calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
			if (this.getsecond()!=null)calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
		}
		
	
		
		// A non-empty offset takes priority over the zone code. When neither is given, the zone is
		// GMT.
		if (this.gettime_zone_offset()!=null && !this.gettime_zone_offset().equalsIgnoreCase("")){
        	calendar.setTimeZone(TimeZone.getTimeZone("GMT"+this.gettime_zone_offset()));
        } else if (this.gettime_zone_code()!=null) {
        	calendar.setTimeZone(TimeZone.getTimeZone(this.gettime_zone_code()));
        } else {
        	calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
		
		// calendar_nn is cloned before the GMT shift below, so the value written by setTimex2Value
		// keeps the wall-clock date of the stated zone.
		this.calendar_nn=(GregorianCalendar) calendar.clone(); 
        
		if (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)!=0){ // If different from GMT, move time to GMT
			calendar.setTimeInMillis(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));			
        }

		
		this.setTimex2Value();


	}

	/**
	 * Instantiates a new utterance_time item.
	 *
	 * @param fs the fs
	 * @param grammar the grammar
	 * @param text the text
	 * @param mappings the mappings
	 * @param dId the document id
	 */
	public Utterance_timeItem (InputFeatureStructure fs, GrammarInterpreter grammar, String text, ArrayList<HashMap<String, Integer>> mappings, String dId){

		super();
		
		int numAttrValPairs = fs.getLen();
		String attrName, attrValue;

		for (int l = 0; l < numAttrValPairs; l++) {
			
			attrName = grammar.getAttributeName(fs.getType(), l);
			attrValue = fs.getValue(l);
			
			if (attrName.equalsIgnoreCase("year")){
				this.setyear(attrValue);
			}else if (attrName.equalsIgnoreCase("month")){
				this.setmonth(attrValue);
			}else if (attrName.equalsIgnoreCase("day_of_week")){
				this.setday_of_week(attrValue);
			}else if (attrName.equalsIgnoreCase("day_of_month")){
				this.setday_of_month(attrValue);
			}else if (attrName.equalsIgnoreCase("hour")){
				this.sethour(attrValue);
			}else if (attrName.equalsIgnoreCase("minute")){
				this.setminute(attrValue);
			}else if (attrName.equalsIgnoreCase("second")){
				this.setsecond(attrValue);
			}else if (attrName.equalsIgnoreCase("day_period")){
				this.setday_period(attrValue);
			}else if (attrName.equalsIgnoreCase("TIME_ZONE_CODE")){
				this.settime_zone_code(attrValue);
			}else if (attrName.equalsIgnoreCase("TIME_ZONE_OFFSET")){
				this.settime_zone_offset(attrValue);
			}else if (attrName.equalsIgnoreCase("RULE")){
				this.setrule(attrValue);
			}

		}
		
		this.calendar=(GregorianCalendar) Calendar.getInstance();
		calendar.set(Calendar.YEAR, Integer.parseInt(this.getyear()));
		// There is no numeric fallback here, so the month must be a key of mappings.get(1).
		// Otherwise unboxing the null lookup throws NullPointerException.
		calendar.set(Calendar.MONTH, mappings.get(1).get(this.getmonth()));
		calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(this.getday_of_month()));

		if (this.getday_period()==null){
			if (this.gethour()!=null)calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.gethour()));
			if (this.getminute()!=null)calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
			if (this.getsecond()!=null)calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
		} else{
			calendar.set(Calendar.AM_PM, mappings.get(2).get(this.getday_period()));
			if (this.gethour()!=null)calendar.set(Calendar.HOUR, Integer.parseInt(this.gethour()) % 12);
			if (this.getminute()!=null)calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
			if (this.getsecond()!=null)calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
		}
		
		// The offset must be non-null here, and the code must be non-null in both branches.
		if (!this.gettime_zone_offset().equals("")){
        	calendar.setTimeZone(TimeZone.getTimeZone(this.gettime_zone_code().concat(this.gettime_zone_offset())));
        } else {
        	calendar.setTimeZone(TimeZone.getTimeZone(this.gettime_zone_code()));        	
        }
		
		this.calendar_nn=(GregorianCalendar) calendar.clone(); 
        
		if (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)!=0){ // If different from GMT, move time to GMT
			calendar.setTimeInMillis(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));			
        }
		
		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		this.setMatch(text.substring(fs.getStart(), fs.getEnd()+1));
		this.setMyDocId(dId);

		this.setTimex2Value();


	}
	
	
	/**
	 * Instantiates a new utterance_time item.
	 *
	 * @param fs the fs
	 * @param myGInt the my g int
	 * @param text the text
	 * @param dateFormat the date format
	 * @param attrIndexMapNumericalDate the attr index map numerical date
	 * @throws ParseException the parse exception
	 */
	public Utterance_timeItem (InputFeatureStructure fs, GrammarInterpreter myGInt, String text, SimpleDateFormat dateFormat, HashMap<String, Integer> attrIndexMapNumericalDate) throws ParseException{
		super();

		this.calendar=(GregorianCalendar) Calendar.getInstance();
		//Support for ddMMyy format patterns when the matched year has more than two digits.
		if (fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[2].length() > 2 && dateFormat.toPattern().equalsIgnoreCase("ddMMyy")){
			//Drop the first two characters of the year (e.g. 2010 -> 10)
			this.calendar.setTime(dateFormat.parse(fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[0].concat(fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[1]).concat(fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[2].substring(2))));
		} else {
			//Adding a leading zero when missing in the day of the month and month number.
			String day_of_month = (fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[0].length()==2)?fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[0]:"0".concat(fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[0]);
			String month = (fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[1].length()==2)?fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[1]:"0".concat(fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[1]);
			// The text is parsed in dateFormat's zone. The resulting instant is then held by a
			// calendar in the default zone.
			this.calendar.setTime(dateFormat.parse(day_of_month.concat(month).concat(fs.getValue(attrIndexMapNumericalDate.get("FULL_DATE")).split(" ")[2])));
		}
		if (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)!=0){ // If different from GMT, move time to GMT
			calendar.setTimeInMillis(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));			
        }

		this.setPosFrom(fs.getStart());
		this.setPosTo(fs.getEnd());
		this.setMatch(text.substring(fs.getStart(), fs.getEnd()+1));
		this.calendar_nn=(GregorianCalendar) calendar.clone(); 
		this.setTimex2Value();

	}
	
	/**
	 * Instantiates a new utterance_time item.
	 *
	 * @param fs the fs
	 * @param myGInt the my g int
	 * @param text the text
	 * @param date_format the date format
	 */
	public Utterance_timeItem (InputFeatureStructure fs, GrammarInterpreter myGInt, String text, SimpleDateFormat date_format){
		super();
	}
	
	/**
	 * Instantiates a new utterance_time item.
	 *
	 * @param timeStamp the time stamp
	 */
	public Utterance_timeItem (java.util.Date timeStamp){
		super(timeStamp);
	}

	
	@Override
	public void setTimex2Value(){
		// The formatter uses calendar_nn's zone, so the day printed is the one in that zone.
		// For example, March 5, 2010 prints as 2010-03-05.
		SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
		dayDateFormat.setTimeZone(this.calendar_nn.getTimeZone());
		value=dayDateFormat.format(this.calendar_nn.getTime());
	}
	
}//Utterance_timeItem
