/*
 * Builds one date-valued temporal expression and renders it as TIMEX2, TIMEX3, EMM and slot
 * strings. Each constructor takes a different source: a document creation date, fixed defaults, a
 * grammar feature structure from a match in the text, or an anchor timex combined with an offset,
 * a relative offset or a relative time item, optionally resolved by an event's tense. Every
 * constructor except the empty one fills the span and string fields and builds the
 * GregorianCalendar `calendar`. It sets the TimeML type from the granularity, then calls
 * setTimex2Value, setTimex3Value and setEmmValue in that order. Those formatters read
 * `calendar_nn` and `gran`, so both must be set first; setTimex3Value and setEmmValue may also
 * zero minutes or seconds in `calendar_nn`.
 */
package it.jrc.langtech.timex;

import it.jrc.langtech.timex.annotation.EventMentionItem;
import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Fields used here but not declared here, such as calendar, calendar_nn, gran, mis_gran, mod,
 * type, subtype, posFrom, posTo, match, value, timex3value, emmValue and frontex_slots, are
 * inherited from GenericTimexItem.
 */
public class Date extends GenericTimexItem
{
	// the entity must contain one or more of the followings
	protected String decade, year,season,month,week_of_year,day_of_week,day_of_month,time_of_day,hour,minute,second,day_period,time_zone_code,time_zone_offset;
	/**
	 * Item this date was computed from; only the offset and relative constructors set it, so it
	 * stays null for dates read straight from text.
	 */
	GenericTimexItem anchor_timex;
	
	/**
	 * Leaves every field null, including gran, so the TimeML type and value setters can't be run
	 * on it until gran and calendar_nn are filled in.
	 */
	public Date()
	{	}
	
	/**
	 * Resolves a document creation date at day granularity, so each value string comes out as
	 * yyyy-MM-dd, for example 2010-03-15.
	 */
	public Date(java.util.Date document_creation_date)
	{
		this.calendar = (GregorianCalendar) GregorianCalendar.getInstance();
		this.calendar.setTime(document_creation_date);
		// calendar_nn refers to the same object as calendar rather than a clone, so any later
		// change to one shows in the other.
		this.calendar_nn = this.calendar;
		// gran has to be set before the three value setters, because each of them branches on it
		// and would fail on null.
		this.setgran("day");
		
		// set value
		setTimex2Value();
		setTimex3Value();
		setEmmValue();
		
		// A dimensions entry below 1 for the granularity marks a clock time and gives TIME;
		// anything else gives DATE.
		if(Timex3Extraction.dimensions.get(getgran())<1)
			setTimeMLtype("TIME");
		else setTimeMLtype("DATE");
	}
	
	// mappings: index 0 = days of week, 1 = months, 2 = day periods
	public Date(ArrayList<HashMap<String, Integer>> mappings) 
	{
		// default date assignations
		year="1900";
		// Fields are assigned directly instead of through the setters, giving a default of 1900,
		// January, day 01 at 00:00:00 with code GMT and an empty offset.
		month="January";
	  	day_of_month="01";
	  	
	  	hour="00";
	  	minute="00";
	  	second="00";
	  	time_zone_code="GMT";
	  	time_zone_offset="";
	  	
	  	// Starts from the current moment in the default zone, so fields not set below keep their
	  	// current-time values.
	  	this.calendar = (GregorianCalendar) GregorianCalendar.getInstance();
		this.calendar.set(Calendar.YEAR, Integer.parseInt(this.getyear()));
		// mappings.get(1) must contain the key "January". It maps month names to zero-based
		// Calendar months, and a missing key would leave a null Integer to unbox.
		this.calendar.set(Calendar.MONTH, mappings.get(1).get(this.getmonth()));
		this.calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(this.getday_of_month()));
		
		// day_period is never assigned in this constructor, so this test always takes the 24-hour
		// branch.
		if(this.getday_period()==null)
		{
			if(gethour()!=null) this.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.gethour()));
		  	if(getminute()!=null) this.calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
		  	if(getsecond()!=null) this.calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
		}
		else
		{
			// The AM_PM value comes from mappings.get(2), so the day period string must be a key
			// there.
			this.calendar.set(Calendar.AM_PM, mappings.get(2).get(this.getday_period()));
			  
			// With AM/PM set, HOUR is 0 to 11, so hour % 12 turns 12 PM into HOUR 0 of the PM
			// half, which is 12:00, and 12 AM into midnight.
			if(gethour()!=null) this.calendar.set(Calendar.HOUR, Integer.parseInt(this.gethour()) % 12);
			if(getminute()!=null) this.calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
			if(getsecond()!=null) this.calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
		}

		// time_zone_offset is the empty string here, so the zone is looked up from the code alone,
		// which is "GMT".
		if(!this.gettime_zone_offset().equals(""))
			this.calendar.setTimeZone(TimeZone.getTimeZone(this.gettime_zone_code().concat(this.gettime_zone_offset())));
		else
			this.calendar.setTimeZone(TimeZone.getTimeZone(this.gettime_zone_code()));
		
		// GMT has a zone offset of 0, so with these defaults the instant is not moved.
		if(calendar.get(Calendar.ZONE_OFFSET)!=0)
		{
			calendar.setTimeInMillis(calendar.getTimeInMillis()+calendar.get(Calendar.ZONE_OFFSET));
		}	
		// gran is never assigned in this constructor, so this lookup and the value setters depend
		// on what GenericTimexItem gives gran by default.
		if(Timex3Extraction.dimensions.get(getgran())<1)
			setTimeMLtype("TIME");
		else setTimeMLtype("DATE");
		
		// calendar_nn is not assigned in this constructor, so the value setters take their branch
		// for a missing calendar.
		setTimex2Value();
		setTimex3Value();
		setEmmValue();
	}
	

	/**
	 * Builds a date from an absolute-time feature structure. Attribute names are fetched by
	 * position from the grammar interpreter and copied into fields, then the fields are turned
	 * into a Calendar and finally into the value strings.
	 */
	public Date(InputFeatureStructure currentFs, GrammarInterpreter myGInt, int intType, String type, String text, ArrayList<HashMap<String, Integer>> mappings)
	{
		int start=currentFs.getStart();
		int end=currentFs.getEnd();
		this.setPosFrom(start);
		this.setPosTo(end);
		// getEnd is used as an inclusive index, so the match is text[start..end] and needs end + 1
		// as the exclusive bound of substring.
		this.setMatch(text.substring(start, end+1));
		this.settype("date");
		this.setsubtype("date");
		this.setref_type("no_ref");
		// getLen gives the number of attribute/value pairs, and index l addresses both the name in
		// the grammar and the value in the structure.
		int numAttrValPairs = currentFs.getLen();
		
		for (int l = 0; l < numAttrValPairs; l++) 
		{
			// Names are compared ignoring case. A name not listed below is skipped, and a repeated
			// name overwrites the earlier value.
			String attributeName= myGInt.getAttributeName(intType, l);
			String value = currentFs.getValue(l);
			
			if(attributeName.equalsIgnoreCase("decade"))
			{	this.setdecade(value);	}
			else if(attributeName.equalsIgnoreCase("year"))
			{	this.setyear(value);}
			else if(attributeName.equalsIgnoreCase("season"))
			{	this.setseason(value);}
			else if(attributeName.equalsIgnoreCase("month"))
			{	this.setmonth(value);}
			else if(attributeName.equalsIgnoreCase("day_of_week"))
			{	this.setday_of_week(value);	}
			else if(attributeName.equalsIgnoreCase("day_of_month"))
			{	this.setday_of_month(value);	}
			else if(attributeName.equalsIgnoreCase("time_of_day"))
			{	this.settime_of_day(value);	}
			else if(attributeName.equalsIgnoreCase("hour"))
			{	this.sethour(value);		}
			else if(attributeName.equalsIgnoreCase("minute"))
			{	this.setminute(value);	}
			else if(attributeName.equalsIgnoreCase("second"))
			{	this.setsecond(value);	}
			else if(attributeName.equalsIgnoreCase("day_period"))
			{	this.setday_period(value);	}
			else if(attributeName.equalsIgnoreCase("time_zone_code"))
			{	
				this.settime_zone_code(value);	
				}
			else if(attributeName.equalsIgnoreCase("time_zone_offset"))
			{	this.settime_zone_offset(value);	}
			else if(attributeName.equalsIgnoreCase("gran"))
			{	this.setgran(value);	}
			else if(attributeName.equalsIgnoreCase("mod"))
			{	this.setmod(value);	}
			else if(attributeName.equalsIgnoreCase("rule"))
			{	this.setrule(value);}
			else if(attributeName.equalsIgnoreCase("signal"))
			{	this.setsignal(value);}
		}
		// gran must have come from a "gran" attribute in the structure; if it did not, this lookup
		// and the getgran() calls below see a null.
		if(Timex3Extraction.dimensions.get(getgran())<1)
			setTimeMLtype("TIME");
		else setTimeMLtype("DATE");
		
		// A fresh calendar holds the current time in the default zone, and each branch overwrites
		// only the fields the structure supplies.
		calendar = (GregorianCalendar) GregorianCalendar.getInstance();
		if(this.getgran().equalsIgnoreCase("decade"))
		{
			// A decade is stored as its first three digits, so appending "5" picks the middle
			// year, for example "199" gives 1995. The formatters later cut yyyy back to "199".
			calendar.set(Calendar.YEAR,Integer.parseInt(this.getdecade().concat("5")));
		}
		else if(this.getgran().equalsIgnoreCase("season"))
		{
			// Calendar months are zero-based, so SU gives August 7, FA November 7, WI February 7
			// and SP May 7 of the stated year. Any other season code leaves the calendar at the
			// current date.
			if(this.getseason().equalsIgnoreCase("SU"))
				calendar.set(Integer.parseInt(this.getyear()),7,7);
			else 
			if(this.getseason().equalsIgnoreCase("FA"))
				calendar.set(Integer.parseInt(this.getyear()),10,7);
			else 
			if(this.getseason().equalsIgnoreCase("WI"))
				calendar.set(Integer.parseInt(this.getyear()),1,7);
			else 
			if(this.getseason().equalsIgnoreCase("SP"))
				calendar.set(Integer.parseInt(this.getyear()),4,7);
		}
		else
		{
			// Without a year the error is logged and the calendar keeps the current year instead
			// of failing.
			if(this.getyear()!=null)
				calendar.set(Calendar.YEAR,Integer.parseInt(this.getyear()));
			else
			{
				// The logged excerpt uses end as an exclusive bound, unlike the match stored
				// above.
				Logger.getLogger(this.getClass().getName()).error("Could not normalize an absolute_time FS into a Calendar representation: "+text.substring(start, end)+" START INDEX = "+start);
			}
			if(this.getmonth()!=null)
			{
				// A month name found in mappings.get(1) gives its zero-based index directly.
				// Otherwise the month must be numeric and is shifted down by one, so "03" becomes
				// 2, which is March.
				int monthInt= mappings.get(1).get(this.getmonth())!=null?
						mappings.get(1).get(this.getmonth()):
							(Integer.parseInt(this.getmonth())-1);
				
				calendar.set(Calendar.MONTH, monthInt);
			}
			if(this.getday_of_month()!=null)
				calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(this.getday_of_month()));

			// Without a day period, hour is read as 0 to 23 and goes to HOUR_OF_DAY. With one,
			// AM_PM is set first and the hour goes to the 12-hour HOUR field.
			if(this.getday_period()==null)
			{
				if(gethour()!=null) this.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.gethour()));
			  	if(getminute()!=null) this.calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
			  	if(getsecond()!=null) this.calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
			}
			else
			{
				this.calendar.set(Calendar.AM_PM, mappings.get(2).get(this.getday_period()));
				  
				// hour % 12 puts 12 into HOUR 0, so 12 PM resolves to noon and 12 AM to midnight.
				if(gethour()!=null) this.calendar.set(Calendar.HOUR, Integer.parseInt(this.gethour()) % 12);
				if(getminute()!=null) this.calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
				if(getsecond()!=null) this.calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
			}

			// An explicit offset wins over a zone code: an offset of "+02:00" gives the zone ID
			// "GMT+02:00". With neither, the calendar falls back to GMT.
			if(this.gettime_zone_offset()!=null && !this.gettime_zone_offset().equalsIgnoreCase(""))
				this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"+this.gettime_zone_offset()));
			else
				if(this.gettime_zone_code()!=null)
					this.calendar.setTimeZone(TimeZone.getTimeZone(this.gettime_zone_code()));
				else
					this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		}


		this.calendar_nn =(GregorianCalendar) calendar.clone();
		
		// calendar_nn was cloned before this shift, so the value strings keep the wall-clock time
		// of the stated zone. Only calendar is moved by the zone and DST offsets and reset to GMT. For
		// example, 10:00 at GMT+2 gives a ZONE_OFFSET of 7200000 ms, and calendar then reads 12:00
		// GMT.
		if(calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET)!=0)
		{
			calendar.setTimeInMillis(calendar.getTimeInMillis()+calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET));
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		}	
		// gran has not changed since the earlier lookup, so this sets the same TimeML type again.
		if(Timex3Extraction.dimensions.get(getgran())<1)
			setTimeMLtype("TIME");
		else setTimeMLtype("DATE");
		// Runs after calendar_nn is cloned, so the value strings are built from the unshifted
		// snapshot.
		setTimex2Value();
		setTimex3Value();
		setEmmValue();
	}

	
	/**
	 * Same normalisation as the constructor above, but each attribute is read from a fixed slot.
	 * attrIndexMapAbsoluteTime maps an upper-case attribute name to its index in the feature
	 * structure. The calendar is created in myTZ instead of the JVM default zone.
	 */
	public Date(InputFeatureStructure currentFs, GrammarInterpreter myGInt, int intType, String type, String text, ArrayList<HashMap<String, Integer>> mappings,HashMap<String, Integer> attrIndexMapAbsoluteTime,TimeZone myTZ)
	{
		int start=currentFs.getStart();
		int end=currentFs.getEnd();
		this.setPosFrom(start);
		this.setPosTo(end);
		this.setMatch(text.substring(start, end+1));
		this.settype("date");
		this.setsubtype("date");
		this.setref_type("no_ref");
		
		// DECADE, SEASON, TIME_OF_DAY and MOD are each checked for a slot in the map and for a
		// non-null value, so a missing slot leaves the field unset. The other attributes are
		// passed straight to their setters.
		if(attrIndexMapAbsoluteTime.get("DECADE")!=null && currentFs.getValue(attrIndexMapAbsoluteTime.get("DECADE"))!=null)
		{
			this.setdecade(currentFs.getValue(attrIndexMapAbsoluteTime.get("DECADE")));
		}
		// setyear keeps a null as null and expands a two-digit year to four digits.
		this.setyear(currentFs.getValue(attrIndexMapAbsoluteTime.get("YEAR")));
		if(attrIndexMapAbsoluteTime.get("SEASON")!=null && currentFs.getValue(attrIndexMapAbsoluteTime.get("SEASON"))!=null)
		{
			this.setseason(currentFs.getValue(attrIndexMapAbsoluteTime.get("SEASON")));
		}
		this.setmonth(currentFs.getValue(attrIndexMapAbsoluteTime.get("MONTH")));
		this.setday_of_week(currentFs.getValue(attrIndexMapAbsoluteTime.get("DAY_OF_WEEK")));
		this.setday_of_month(currentFs.getValue(attrIndexMapAbsoluteTime.get("DAY_OF_MONTH")));
		if(attrIndexMapAbsoluteTime.get("TIME_OF_DAY")!=null && currentFs.getValue(attrIndexMapAbsoluteTime.get("TIME_OF_DAY"))!=null)
		{
			this.settime_of_day(currentFs.getValue(attrIndexMapAbsoluteTime.get("TIME_OF_DAY")));
		}
		this.sethour(currentFs.getValue(attrIndexMapAbsoluteTime.get("HOUR")));
		this.setminute(currentFs.getValue(attrIndexMapAbsoluteTime.get("MINUTE")));
		this.setsecond(currentFs.getValue(attrIndexMapAbsoluteTime.get("SECOND")));
		this.setday_period(currentFs.getValue(attrIndexMapAbsoluteTime.get("DAY_PERIOD")));
		this.settime_zone_code(currentFs.getValue(attrIndexMapAbsoluteTime.get("TIME_ZONE_CODE")));
		this.settime_zone_offset(currentFs.getValue(attrIndexMapAbsoluteTime.get("TIME_ZONE_OFFSET")));
		// The granularity must be present in the structure, since the dimensions lookup and the
		// branches below call getgran() on it.
		this.setgran(currentFs.getValue(attrIndexMapAbsoluteTime.get("GRAN")));
		
		if(attrIndexMapAbsoluteTime.get("MOD")!=null && currentFs.getValue(attrIndexMapAbsoluteTime.get("MOD"))!=null)
		{
			this.setmod(currentFs.getValue(attrIndexMapAbsoluteTime.get("MOD")));
		}
		this.setrule(currentFs.getValue(attrIndexMapAbsoluteTime.get("RULE")));

		if(Timex3Extraction.dimensions.get(getgran())<1)
			setTimeMLtype("TIME");
		else setTimeMLtype("DATE");
		
		// The calendar starts in the caller's zone myTZ, so its fields, and the zone shift below
		// when no offset or code is given, follow that zone.
		calendar = (GregorianCalendar) GregorianCalendar.getInstance(myTZ);
		if(this.getgran().equalsIgnoreCase("decade"))
		{
			calendar.set(Calendar.YEAR,Integer.parseInt(this.getdecade().concat("5")));
		}
		else if(this.getgran().equalsIgnoreCase("season"))
		{
			if(this.getseason().equalsIgnoreCase("SU"))
				calendar.set(Integer.parseInt(this.getyear()),7,7);
			else 
			if(this.getseason().equalsIgnoreCase("FA"))
				calendar.set(Integer.parseInt(this.getyear()),10,7);
			else 
			if(this.getseason().equalsIgnoreCase("WI"))
				calendar.set(Integer.parseInt(this.getyear()),1,7);
			else 
			if(this.getseason().equalsIgnoreCase("SP"))
				calendar.set(Integer.parseInt(this.getyear()),4,7);
		}
		else
		{
			if(this.getyear()!=null)
				calendar.set(Calendar.YEAR,Integer.parseInt(this.getyear()));
			else
			{
				Logger.getLogger(this.getClass().getName()).error("Could not normalize an absolute_time FS into a Calendar representation: "+text.substring(start, end)+" START INDEX = "+start);
			}
			if(this.getmonth()!=null)
			{
				// A month found in the name mapping gives its zero-based index; otherwise the
				// month must be a number, which is shifted down by one.
				int monthInt= mappings.get(1).get(this.getmonth())!=null?
						mappings.get(1).get(this.getmonth()):
							(Integer.parseInt(this.getmonth())-1);
				
				calendar.set(Calendar.MONTH, monthInt);
			}
			if(this.getday_of_month()!=null)
				calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(this.getday_of_month()));

			if(this.getday_period()==null)
			{
				if(gethour()!=null) this.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.gethour()));
			  	if(getminute()!=null) this.calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
			  	if(getsecond()!=null) this.calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
			}
			else
			{
				this.calendar.set(Calendar.AM_PM, mappings.get(2).get(this.getday_period()));
				  
				if(gethour()!=null) this.calendar.set(Calendar.HOUR, Integer.parseInt(this.gethour()) % 12);
				if(getminute()!=null) this.calendar.set(Calendar.MINUTE, Integer.parseInt(this.getminute()));
				if(getsecond()!=null) this.calendar.set(Calendar.SECOND, Integer.parseInt(this.getsecond()));
			}

			// Unlike the constructor above, there is no GMT fallback here: without an offset or
			// code, the calendar stays in myTZ.
			if(this.gettime_zone_offset()!=null && !this.gettime_zone_offset().equalsIgnoreCase(""))
				this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"+this.gettime_zone_offset()));
			else
				if(this.gettime_zone_code()!=null)
					this.calendar.setTimeZone(TimeZone.getTimeZone(this.gettime_zone_code()));
		}


		// The snapshot is taken before the shift below, so the value strings use the stated zone's
		// wall-clock time.
		this.calendar_nn =(GregorianCalendar) calendar.clone();
		
		// The shift uses whichever zone the calendar ended up in; with myTZ kept and non-zero
		// offsets, calendar moves by them and is relabelled GMT.
		if(calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET)!=0)
		{
			calendar.setTimeInMillis(calendar.getTimeInMillis()+calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET));
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		}	
		if(Timex3Extraction.dimensions.get(getgran())<1)
			setTimeMLtype("TIME");
		else setTimeMLtype("DATE");
		setTimex2Value();
		setTimex3Value();
		setEmmValue();
	}
	

	/**
	 * Resolves an offset expression against an anchor by adding op and quant, in the offset's
	 * unit, to a copy of the anchor's calendar. Span, reference type and time of day come from the
	 * offset, and the offset's mod is turned into a direction-aware BEFORE/AFTER mod.
	 */
	public Date(GenericTimexItem ati, Offset oi, ArrayList<HashMap<String, Integer>> mappings, Locale myLocale)
	{
		// The anchor's calendar is cloned so that the add calls below do not move the anchor's own
		// date.
		GregorianCalendar calendar=(GregorianCalendar) ati.getcalendar().clone();
		
			if(oi.getgran().equalsIgnoreCase("decade"))
			{
				// The signed amount is built by joining the sign and the number as text: op "-"
				// and quant "3" give -3, and for a decade that becomes -30 years.
				calendar.add(Calendar.YEAR, Integer.parseInt(oi.getop().concat(oi.getquant()))*10);
			}
			else 
			if(oi.getgran().equalsIgnoreCase("year"))
			{
				calendar.add(Calendar.YEAR, Integer.parseInt(oi.getop().concat(oi.getquant())));
			}
			else 
			if(oi.getgran().equalsIgnoreCase("month"))
			{
				calendar.add(Calendar.MONTH, Integer.parseInt(oi.getop().concat(oi.getquant())));
			}
			else 
			if(oi.getgran().equalsIgnoreCase("week"))
			{
				calendar.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(oi.getop().concat(oi.getquant())));
			}
			else 
			if(oi.getgran().equalsIgnoreCase("day"))
			{
				// Calendar.add moves the larger fields as needed, so for example 2010-01-31 plus 1
				// day gives 2010-02-01.
				calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(oi.getop().concat(oi.getquant())));
			}
			else 
			if(oi.getgran().equalsIgnoreCase("hour"))
			{
				calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(oi.getop().concat(oi.getquant())));
			}
			else 
			if(oi.getgran().equalsIgnoreCase("minute"))
			{
				calendar.add(Calendar.MINUTE, Integer.parseInt(oi.getop().concat(oi.getquant())));
			}
		
		// From here, this.calendar is the same object as the local copy, so the zone change below
		// applies to it.
		this.calendar=calendar;
		
		
		this.posFrom=oi.getPosFrom();
		this.posTo=oi.getPosTo();
		this.match=oi.getMatch();
		this.ref_type=oi.getref_type();
		// A RIGHT reference type forces day granularity whatever unit the offset used.
		this.gran=oi.getref_type().equalsIgnoreCase("RIGHT") ? "day" :oi.getgran();
		
		this.anchor_timex=ati;
		
		if(oi.getmod()!=null)
		{
			// The offset's comparative mod is flipped by direction. Going back (op "-"), MORE than
			// the offset lies further in the past and gives BEFORE, and LESS gives AFTER. Going
			// forward (op "+"), the mapping is mirrored. A mod outside these four values leaves
			// mod unset.
			if(oi.getop().equalsIgnoreCase("-"))
			{
				if(oi.getmod().equalsIgnoreCase("MORE"))
				{	this.setmod("BEFORE");	}
				else
				if(oi.getmod().equalsIgnoreCase("EQUAL_OR_MORE"))
				{	this.setmod("ON_OR_BEFORE");	}
				else
				if(oi.getmod().equalsIgnoreCase("LESS"))
				{	this.setmod("AFTER");	}
				else
				if(oi.getmod().equalsIgnoreCase("EQUAL_OR_LESS"))
				{	this.setmod("ON_OR_AFTER");	}
			}
			else
			if(oi.getop().equalsIgnoreCase("+"))
			{
				if(oi.getmod().equalsIgnoreCase("MORE"))
				{	this.setmod("AFTER");	}
				else
				if(oi.getmod().equalsIgnoreCase("EQUAL_OR_MORE"))
				{	this.setmod("ON_OR_AFTER");	}
				else
				if(oi.getmod().equalsIgnoreCase("LESS"))
				{	this.setmod("BEFORE");	}
				else
				if(oi.getmod().equalsIgnoreCase("EQUAL_OR_LESS"))
				{	this.setmod("ON_OR_BEFORE");	}
			}
		}

		// The add calls above have already computed the instant, so changing the zone keeps the
		// moment and only changes which fields are read from it.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
	
		// A separate copy is kept for the formatters, because setTimex3Value and setEmmValue may
		// zero the minute or second of calendar_nn.
		this.calendar_nn=(GregorianCalendar) calendar.clone();

		// Copied before the value setters, since at day granularity they append "T" plus
		// time_of_day.
		this.time_of_day= oi.gettime_of_day();
		
		
		
		this.type="date";
		// The subtype records that this date came from an offset rather than from text.
		this.subtype="offset";

	  	if(Timex3Extraction.dimensions.get(getgran())<1)
	  		setTimeMLtype("TIME");
	  	else setTimeMLtype("DATE");

	  	setTimex2Value();
		setTimex3Value();
		setEmmValue();
	}
	
	
	/**
	 * Resolves a named month, season, weekday or weekend relative to an anchor. op "-" takes the
	 * nearest such date before the anchor, op "+" the nearest after it, and op "no" the one in the
	 * anchor's own year or week.
	 */
	public Date(GenericTimexItem uti, Relative_Offset roi, ArrayList<HashMap<String, Integer>> mappings, Locale myLocale)
	{
		this.mod=roi.getmod();
		this.posFrom=roi.getPosFrom();
		this.posTo=roi.getPosTo();
		this.match=roi.getMatch();
		this.ref_type=roi.getref_type();
		this.anchor_timex=uti;
		
		// The anchor's calendar is only read here, never changed.
		Calendar current_calendar=uti.getcalendar();
		if(roi.getmis_gran().equalsIgnoreCase("year") && roi.getgran().equalsIgnoreCase("month"))
		{
			// Builds the named month in the anchor's year, on the anchor's day of the month, at
			// midnight in the default zone. The month name must be a key of mappings.get(1).
			GregorianCalendar calendar = new GregorianCalendar(current_calendar.get(Calendar.YEAR),mappings.get(1).get(roi.getvalue()),current_calendar.get(Calendar.DAY_OF_MONTH));		
			// With op "-" and an anchor of 2010-03-15: "June" gives 2010-06-15, which is not
			// before the anchor, so it moves back to 2009-06-15. "January" gives 2010-01-15, which
			// is already before the anchor, so it is kept.
			if(roi.getop().equalsIgnoreCase("-"))
			{
				if(calendar.getTime().before(current_calendar.getTime()))
				{
					this.gran="month";
					this.calendar=calendar;
				}
				else
				{
					calendar.add(Calendar.YEAR, -1);
					this.gran="month";
					this.calendar=calendar;
				}
			}	
			else
			if(roi.getop().equalsIgnoreCase("+"))
			{
				// With op "+", the candidate is kept only if it lies strictly after the anchor;
				// otherwise it is moved forward one year. The same anchor date with the same month
				// name therefore always moves forward.
				if(calendar.getTime().after(current_calendar.getTime()))
				{
					this.gran="month";
					this.calendar=calendar;
				}
				else
				{
					calendar.add(Calendar.YEAR, 1);
					this.gran="month";
					this.calendar=calendar;
				}
			}
			
			else
			if(roi.getop().equalsIgnoreCase("no"))
			{
				// op "no" keeps the named month in the anchor's own year.
				this.gran="month";
				this.calendar=calendar;
			}
		}

		else
		if(roi.getmis_gran().equalsIgnoreCase("year") && roi.getgran().equalsIgnoreCase("season"))
		{
			// Both bounds default to the current moment, so a season code other than the four
			// below compares against today.
			Calendar start_calendar =new GregorianCalendar();
			Calendar end_calendar=new GregorianCalendar();
			// Season bounds use zero-based months: WI is Jan 1 to Mar 22, SP Mar 23 to Jun 21, SU
			// Jun 22 to Sep 22 and FA Sep 23 to Dec 22, all in the anchor's year.
			if(roi.getvalue().equalsIgnoreCase("WI"))
			{
				start_calendar = new GregorianCalendar(current_calendar.get(Calendar.YEAR),0,1);
				end_calendar=new GregorianCalendar(current_calendar.get(Calendar.YEAR),2,22);
			}
			else
			if(roi.getvalue().equalsIgnoreCase("SP"))
			{
				start_calendar = new GregorianCalendar(current_calendar.get(Calendar.YEAR),2,23);
				end_calendar=new GregorianCalendar(current_calendar.get(Calendar.YEAR),5,21);
			}
			else
			if(roi.getvalue().equalsIgnoreCase("SU"))
			{
				start_calendar = new GregorianCalendar(current_calendar.get(Calendar.YEAR),5,22);
				end_calendar=new GregorianCalendar(current_calendar.get(Calendar.YEAR),8,22);
			}
			else
			if(roi.getvalue().equalsIgnoreCase("FA"))
			{
				start_calendar = new GregorianCalendar(current_calendar.get(Calendar.YEAR),8,23);
				end_calendar=new GregorianCalendar(current_calendar.get(Calendar.YEAR),11,22);
			}
			
			// For op "-", this year's season counts only once it has ended before the anchor;
			// otherwise the previous year's is used. For example, an anchor in May with "SU" gives
			// the summer of the year before.
			if(roi.getop().equalsIgnoreCase("-"))
			{
				if(end_calendar.getTime().before(current_calendar.getTime()))
				{
					this.gran="season";
					this.season=roi.getvalue();
					this.calendar=(GregorianCalendar) Calendar.getInstance();
					this.calendar.setTimeInMillis(start_calendar.getTimeInMillis()+(start_calendar.getTimeInMillis()-start_calendar.getTimeInMillis())/2);
				}
				else
				{
					this.gran="season";
					this.season=roi.getvalue();
					this.calendar=(GregorianCalendar) Calendar.getInstance();
					this.calendar.setTimeInMillis(start_calendar.getTimeInMillis()+(start_calendar.getTimeInMillis()-start_calendar.getTimeInMillis())/2);
					this.calendar.add(Calendar.YEAR, -1);
				}
			}	
			else
			if(roi.getop().equalsIgnoreCase("+"))
			{
				// For op "+", this year's season counts only if it starts after the anchor;
				// otherwise the next year's is used.
				if(start_calendar.getTime().after(current_calendar.getTime()))
				{
					this.gran="season";
					this.season=roi.getvalue();
					this.calendar=(GregorianCalendar) Calendar.getInstance();
					this.calendar.setTimeInMillis(start_calendar.getTimeInMillis()+(start_calendar.getTimeInMillis()-start_calendar.getTimeInMillis())/2);
				}
				else
				{
					this.gran="season";
					this.season=roi.getvalue();
					this.calendar=(GregorianCalendar) Calendar.getInstance();
					this.calendar.setTimeInMillis(start_calendar.getTimeInMillis()+(start_calendar.getTimeInMillis()-start_calendar.getTimeInMillis())/2);
					this.calendar.add(Calendar.YEAR, 1);
				}
			}	
			else
			if(roi.getop().equalsIgnoreCase("no"))
			{
				this.gran="season";
				this.season=roi.getvalue();
				this.calendar=(GregorianCalendar) Calendar.getInstance();
				this.calendar.setTimeInMillis(start_calendar.getTimeInMillis()+(start_calendar.getTimeInMillis()-start_calendar.getTimeInMillis())/2);
			}
		}
			
		else
		if(roi.getmis_gran().equalsIgnoreCase("week"))
		{
			// The candidate starts from the current moment, then takes the anchor's year, month
			// and week of the month. Setting DAY_OF_WEEK last picks that weekday within the
			// anchor's week.
			int current_week= current_calendar.get(Calendar.WEEK_OF_MONTH);
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.set(Calendar.YEAR,current_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH,current_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.WEEK_OF_MONTH,current_week);
			
			// mappings.get(0) maps a weekday name to a Calendar DAY_OF_WEEK number, 1 for Sunday
			// to 7 for Saturday. A value it does not know is treated as a weekend.
			if(mappings.get(0).get(roi.getvalue())!=null)
			{
				// Same direction rule as for months, in steps of one week: a weekday not before
				// the anchor moves back a week for op "-", and one not after it moves forward a
				// week for op "+".
				calendar.set(Calendar.DAY_OF_WEEK,mappings.get(0).get(roi.getvalue()));
				if(roi.getop().equalsIgnoreCase("-"))
				{
					if(calendar.getTime().before(current_calendar.getTime()))
					{
						this.gran="day";
						this.calendar=calendar;
					}
					else
					{
						calendar.add(Calendar.WEEK_OF_YEAR, -1);
						this.gran="day";
						this.calendar=calendar;
					}
				}	
				else
				if(roi.getop().equalsIgnoreCase("+"))
				{
					if(calendar.getTime().after(current_calendar.getTime()))
					{
						this.gran="day";
						this.calendar=calendar;
					}
					else
					{
						calendar.add(Calendar.WEEK_OF_YEAR, 1);
						this.gran="day";
						this.calendar=calendar;
					}
				}
				else
				if((roi.getop().equalsIgnoreCase("no"))||(roi.getop().equalsIgnoreCase("")))
				{
					// op "no" or an empty op keeps the weekday in the anchor's own week.
					this.gran="day";
					this.calendar=calendar;
				}
					
			}
			else
			{
				// weekend: anchored on Saturday
				calendar.set(Calendar.DAY_OF_WEEK,7);
				if(roi.getop().equalsIgnoreCase("-"))
				{
					if(calendar.getTime().before(current_calendar.getTime()))
					{
						this.gran="week";
						this.day_of_week="WE";
						this.calendar=calendar;
					}
					else
					{
						calendar.add(Calendar.WEEK_OF_YEAR, -1);
						this.gran="week";
						this.day_of_week="WE";
						this.calendar=calendar;
					}
				}	
				else
				if(roi.getop().equalsIgnoreCase("+"))
				{
					if(calendar.getTime().after(current_calendar.getTime()))
					{
						this.gran="week";
						this.day_of_week="WE";
						this.calendar=calendar;
					}
					else
					{
						calendar.add(Calendar.WEEK_OF_YEAR, 1);
						this.gran="week";
						this.day_of_week="WE";
						this.calendar=calendar;
					}
				}
				else
					if(roi.getop().equalsIgnoreCase("no"))
					{
						this.gran="week";
						this.day_of_week="WE";
						this.calendar=calendar;
					}
			}
		}
		// The result is switched to GMT without adding any offset, and the snapshot below is taken
		// after the switch.
		this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.calendar_nn=(GregorianCalendar) this.calendar.clone();
		

		this.type="date";
		this.subtype="relative_offset";
		
		if(Timex3Extraction.dimensions.get(getgran())<1)
	  		setTimeMLtype("TIME");
	  	else setTimeMLtype("DATE");
		
	  	setTimex2Value();
		setTimex3Value();
		setEmmValue();
	
	}
	
	/**
	 * Completes a relative time, such as a day or month given without a year, by taking the
	 * missing larger fields from the anchor. mis_gran names the largest missing unit, and gran the
	 * unit that was stated. The clock fields are then applied and the result is switched to GMT.
	 */
	public Date(GenericTimexItem uti, Relative_time rti, ArrayList<HashMap<String, Integer>> mappings, Locale myLocale)
	{
		this.gran=rti.getgran();
		this.mis_gran=rti.getmis_gran();
		this.mod=rti.getmod();
		this.posFrom=rti.getPosFrom();
		this.posTo=rti.getPosTo();
		this.match=rti.getMatch();
		this.anchor_timex=uti;
		this.ref_type=rti.getref_type();
		this.season=rti.getseason();
		
		this.time_of_day= rti.gettime_of_day();
		
		// Only read: the anchor supplies the year, month or day that the expression leaves out.
		Calendar reference_calendar =uti.getcalendar();
		// A fresh calendar is used so that the anchor's date is never changed. Fields no branch
		// sets keep the current time's values.
		calendar = (GregorianCalendar) GregorianCalendar.getInstance();
		// Same fixed season dates as for feature structures, placed in the anchor's year: for
		// example SU gives August 7.
		if(rti.getmis_gran().equalsIgnoreCase("year") && rti.getgran().equalsIgnoreCase("season"))
		{
			if(rti.getseason().equalsIgnoreCase("SU"))
				calendar.set(reference_calendar.get(Calendar.YEAR),7,7);
			else 
			if(rti.getseason().equalsIgnoreCase("FA"))
				calendar.set(reference_calendar.get(Calendar.YEAR),10,7);
			else 
			if(rti.getseason().equalsIgnoreCase("WI"))
				calendar.set(reference_calendar.get(Calendar.YEAR),1,7);
			else 
			if(rti.getseason().equalsIgnoreCase("SP"))
				calendar.set(reference_calendar.get(Calendar.YEAR),4,7);
		}
		else
		if(rti.getmis_gran().equalsIgnoreCase("year") && rti.getgran().equalsIgnoreCase("month"))
		{
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH,mappings.get(1).get(rti.getmonth()));
			// The day is set to 1 before the maximum is read, so that an anchor day such as 31
			// can't spill the chosen month into the next one.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			// Clamps the anchor's day to the month length: an anchor of 2010-03-31 with "February"
			// gives 2010-02-28.
			calendar.set(Calendar.DAY_OF_MONTH, Math.min(reference_calendar.get(Calendar.DAY_OF_MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		}
		else
		if(rti.getmis_gran().equalsIgnoreCase("year") && rti.getgran().equalsIgnoreCase("day"))
		{
			// A stated month and day only need the year, so the result is that day in the anchor's
			// year, with no check on which side of the anchor it falls.
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH,mappings.get(1).get(rti.getmonth()));
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rti.getday_of_month()));
		}
		else
		if(rti.getmis_gran().equalsIgnoreCase("month"))
		{
			// A stated day of the month gets the anchor's year and month.
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, reference_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rti.getday_of_month()));
		}
		else
		if(rti.getmis_gran().equalsIgnoreCase("week"))
		{
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, reference_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, reference_calendar.get(Calendar.DAY_OF_MONTH));
			// Weekday numbers follow Calendar, 1 for Sunday to 7 for Saturday.
			int ref_dow=calendar.get(Calendar.DAY_OF_WEEK);
			// "WE" maps to 7, Saturday; any other weekday name must be a key of mappings.get(0).
			int dow=rti.getday_of_week().equalsIgnoreCase("WE") ? 7: mappings.get(0).get(rti.getday_of_week());
			// Takes the latest matching weekday on or before the anchor. With the anchor on
			// Wednesday (4) and Monday (2) requested, the step is 2 - 4 = -2 days. The same
			// weekday gives a step of 0.
			if(dow<=ref_dow)
			{
				calendar.add(Calendar.DAY_OF_MONTH, (dow-ref_dow));
			}
			else // if dow>ref_dow
			{
				// A weekday later in the week than the anchor is taken from the week before:
				// Friday (6) from Wednesday (4) is -(7 - 2) = -5 days.
				calendar.add(Calendar.DAY_OF_MONTH, -(7-(dow-ref_dow)));
			}
		}
		else
		if(rti.getmis_gran().equalsIgnoreCase("day"))
		{
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, reference_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, reference_calendar.get(Calendar.DAY_OF_MONTH));
		}
		
		// The clock fields follow the same AM/PM rule as the constructors that read text, but are
		// taken from the relative time item.
		if(rti.getday_period()==null)
		{
			if(rti.gethour()!=null) this.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(rti.gethour()));
		  	if(rti.getminute()!=null) this.calendar.set(Calendar.MINUTE, Integer.parseInt(rti.getminute()));
		  	if(rti.getsecond()!=null) this.calendar.set(Calendar.SECOND, Integer.parseInt(rti.getsecond()));
		}
		else
		{
			this.calendar.set(Calendar.AM_PM, mappings.get(2).get(rti.getday_period()));
			  
			// hour % 12 puts 12 PM into HOUR 0 of the PM half, which is noon.
			if(rti.gethour()!=null) this.calendar.set(Calendar.HOUR, Integer.parseInt(rti.gethour()) % 12);
			if(rti.getminute()!=null) this.calendar.set(Calendar.MINUTE, Integer.parseInt(rti.getminute()));
			if(rti.getsecond()!=null) this.calendar.set(Calendar.SECOND, Integer.parseInt(rti.getsecond()));
		}
		
		// The zone is changed to GMT without adding the default zone's offset first.
		this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

		// The snapshot is taken after the zone change, so here calendar and calendar_nn agree.
		this.calendar_nn=(GregorianCalendar) this.calendar.clone();
		
		this.type="date";
		this.subtype="relative_time";
		
		if(Timex3Extraction.dimensions.get(getgran())<1)
	  		setTimeMLtype("TIME");
	  	else setTimeMLtype("DATE");

	  	setTimex2Value();
		setTimex3Value();
		setEmmValue();
	}
	
	// relative time anchored on uti, resolved using the tense of the event
	public Date(GenericTimexItem uti, Relative_time rti, ArrayList<HashMap<String, Integer>> mappings, Locale myLocale, EventMentionItem event)
	{
		// Same as the relative_time constructor above, except that a month or weekday can move to
		// the past or to the future depending on the event's tense. A tense of PAST or NONE looks
		// back from the anchor; any other tense looks forward.
		this.gran=rti.getgran();
		this.mis_gran=rti.getmis_gran();
		this.mod=rti.getmod();
		this.posFrom=rti.getPosFrom();
		this.posTo=rti.getPosTo();
		this.match=rti.getMatch();
		this.anchor_timex=uti;
		this.ref_type=rti.getref_type();
		this.season=rti.getseason();
		
		// Only read from; the result is built in a fresh calendar from the current time.
		Calendar reference_calendar =uti.getcalendar();
		calendar = (GregorianCalendar) GregorianCalendar.getInstance();
		if(rti.getmis_gran().equalsIgnoreCase("year") && rti.getgran().equalsIgnoreCase("season"))
		{
			if(rti.getseason().equalsIgnoreCase("SU"))
				calendar.set(reference_calendar.get(Calendar.YEAR),7,7);
			else 
			if(rti.getseason().equalsIgnoreCase("FA"))
				calendar.set(reference_calendar.get(Calendar.YEAR),10,7);
			else 
			if(rti.getseason().equalsIgnoreCase("WI"))
				calendar.set(reference_calendar.get(Calendar.YEAR),1,7);
			else 
			if(rti.getseason().equalsIgnoreCase("SP"))
				calendar.set(reference_calendar.get(Calendar.YEAR),4,7);
		}
		else
		if(rti.getmis_gran().equalsIgnoreCase("year") && rti.getgran().equalsIgnoreCase("month"))
		{
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, reference_calendar.get(Calendar.MONTH));
			// With PAST or NONE, a month up to the anchor's month stays in the anchor's year, and
			// a later month falls in the previous year. With other tenses, a month up to the
			// anchor's month moves to the next year, and a later one stays. For example, an anchor
			// of March 2010 with "May" gives May 2009 for PAST and May 2010 for a future tense.
			if(mappings.get(1).get(rti.getmonth())<=calendar.get(Calendar.MONTH))
			{
				if(event.getTense().equalsIgnoreCase("PAST")||event.getTense().equalsIgnoreCase("NONE"))
				{
					calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
					calendar.set(Calendar.MONTH,mappings.get(1).get(rti.getmonth()));
					// The day of the month is copied from the anchor without clamping it to the
					// chosen month's length.
					calendar.set(Calendar.DAY_OF_MONTH, reference_calendar.get(Calendar.DAY_OF_MONTH));
				}
				else
				{
					calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR)+1);
					calendar.set(Calendar.MONTH,mappings.get(1).get(rti.getmonth()));
					calendar.set(Calendar.DAY_OF_MONTH, reference_calendar.get(Calendar.DAY_OF_MONTH));
				}
			}
			else
			if(mappings.get(1).get(rti.getmonth())>calendar.get(Calendar.MONTH))
			{
				if(event.getTense().equalsIgnoreCase("PAST")||event.getTense().equalsIgnoreCase("NONE"))
				{
					calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR)-1);
					calendar.set(Calendar.MONTH,mappings.get(1).get(rti.getmonth()));
					calendar.set(Calendar.DAY_OF_MONTH, reference_calendar.get(Calendar.DAY_OF_MONTH));
				}
				else
				{
					calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
					calendar.set(Calendar.MONTH,mappings.get(1).get(rti.getmonth()));
					calendar.set(Calendar.DAY_OF_MONTH, reference_calendar.get(Calendar.DAY_OF_MONTH));
				}
			}		
		}
		else
		if(rti.getmis_gran().equalsIgnoreCase("year") && rti.getgran().equalsIgnoreCase("day"))
		{
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH,mappings.get(1).get(rti.getmonth()));
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rti.getday_of_month()));
		}
		else
		if(rti.getmis_gran().equalsIgnoreCase("month"))
		{
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, reference_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(rti.getday_of_month()));
		}
		else
		if(rti.getmis_gran().equalsIgnoreCase("week"))
		{
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, reference_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, reference_calendar.get(Calendar.DAY_OF_MONTH));
			int ref_dow=calendar.get(Calendar.DAY_OF_WEEK);
			int dow=rti.getday_of_week().equalsIgnoreCase("WE") ? 7: mappings.get(0).get(rti.getday_of_week());
			// PAST or NONE picks the latest matching weekday on or before the anchor, as in the
			// constructor without an event. Other tenses pick a later one.
			if(dow<=ref_dow)
			{
				if(event.getTense().equalsIgnoreCase("PAST")||event.getTense().equalsIgnoreCase("NONE"))
				{
					calendar.add(Calendar.DAY_OF_MONTH, (dow-ref_dow));
				}
				else
				{
					// Forward case for a weekday not after the anchor: from Wednesday (4), Monday
					// (2) is 7 - (4 - 2) = 5 days ahead. The anchor's own weekday gives 7 days,
					// one week later.
					calendar.add(Calendar.DAY_OF_MONTH, 7-(ref_dow-dow));
				}
			}
			else
			if(ref_dow<=dow)
			{
				// This test always holds here, since the branch above already handled dow <=
				// ref_dow.
				if(event.getTense().equalsIgnoreCase("PAST")||event.getTense().equalsIgnoreCase("NONE"))
				{
					calendar.add(Calendar.DAY_OF_MONTH, -(7-(dow-ref_dow)));
				}
				else
				{
					// Forward case for a weekday later in the week: Friday (6) from Wednesday (4)
					// is 2 days ahead.
					calendar.add(Calendar.DAY_OF_MONTH, (dow-ref_dow));
				}
			}
		}
		else
		if(rti.getmis_gran().equalsIgnoreCase("day"))
		{
			calendar.set(Calendar.YEAR, reference_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, reference_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, reference_calendar.get(Calendar.DAY_OF_MONTH));
		}
		
		if(rti.getday_period()==null)
		{
			if(rti.gethour()!=null) this.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(rti.gethour()));
		  	if(rti.getminute()!=null) this.calendar.set(Calendar.MINUTE, Integer.parseInt(rti.getminute()));
		  	if(rti.getsecond()!=null) this.calendar.set(Calendar.SECOND, Integer.parseInt(rti.getsecond()));
		}
		else
		{
			this.calendar.set(Calendar.AM_PM, mappings.get(2).get(rti.getday_period()));
			  
			if(rti.gethour()!=null) this.calendar.set(Calendar.HOUR, Integer.parseInt(rti.gethour()) % 12);
			if(rti.getminute()!=null) this.calendar.set(Calendar.MINUTE, Integer.parseInt(rti.getminute()));
			if(rti.getsecond()!=null) this.calendar.set(Calendar.SECOND, Integer.parseInt(rti.getsecond()));
		}

		// The snapshot is taken before the zone shift. In this constructor calendar keeps the
		// default zone, so the shift applies whenever the JVM zone has a non-zero offset.
		this.calendar_nn=(GregorianCalendar) calendar.clone();
		
		// Unlike the relative_time constructor without an event, this one keeps the default zone
		// and shifts by its zone and daylight saving offsets before switching to GMT.
		if(calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET)!=0)
		{
			calendar.setTimeInMillis(calendar.getTimeInMillis()+calendar.get(Calendar.ZONE_OFFSET)+calendar.get(Calendar.DST_OFFSET));
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		}	
		
		this.type="date";
		this.subtype="relative_time";
		
		if(Timex3Extraction.dimensions.get(getgran())<1)
	  		setTimeMLtype("TIME");
	  	else setTimeMLtype("DATE");
		
		// Set before the value setters, which append "T" plus time_of_day at day granularity.
		this.time_of_day= rti.gettime_of_day();
		
	  	setTimex2Value();
		setTimex3Value();
		setEmmValue();
	
	}
	// relative offset anchored on uti, resolved using the tense of the event
	public Date(GenericTimexItem uti, Relative_Offset roi, ArrayList<HashMap<String, Integer>> mappings, Locale myLocale, EventMentionItem event)
	{
		// Same resolution as the relative_offset constructor without an event. The difference is
		// for op "no", where the event's tense decides whether a month or weekday falls before or
		// after the anchor. Unlike that constructor, the result is not switched to GMT at the end.
		this.mod=roi.getmod();
		this.posFrom=roi.getPosFrom();
		this.posTo=roi.getPosTo();
		this.match=roi.getMatch();
		this.ref_type=roi.getref_type();
		this.anchor_timex=uti;
		
		Calendar current_calendar=uti.getcalendar();
		if(roi.getmis_gran().equalsIgnoreCase("year") && roi.getgran().equalsIgnoreCase("month"))
		{
			// Named month in the anchor's year, on the anchor's day of the month. The name must be
			// a key of mappings.get(1).
			GregorianCalendar calendar = new GregorianCalendar(current_calendar.get(Calendar.YEAR),mappings.get(1).get(roi.getvalue()),current_calendar.get(Calendar.DAY_OF_MONTH));		

			if(roi.getop().equalsIgnoreCase("-"))
			{
				if(calendar.getTime().before(current_calendar.getTime()))
				{
					this.gran="month";
					this.calendar=calendar;
				}
				else
				{
					calendar.add(Calendar.YEAR, -1);
					this.gran="month";
					this.calendar=calendar;
				}
			}	
			else
			if(roi.getop().equalsIgnoreCase("+"))
			{
				if(calendar.getTime().after(current_calendar.getTime()))
				{
					this.gran="month";
					this.calendar=calendar;
				}
				else
				{
					calendar.add(Calendar.YEAR, 1);
					this.gran="month";
					this.calendar=calendar;
				}
			}
			
			else
			if(roi.getop().equalsIgnoreCase("no"))
			{
				this.gran="month";
				// With op "no", the event tense decides the year. A month before the anchor moves
				// to next year unless the tense is PAST or NONE. A month after the anchor moves to
				// last year for PAST or NONE. A date equal to the anchor is kept as it is.
				if(calendar.getTime().before(current_calendar.getTime()))
				{
					if(!event.getTense().equalsIgnoreCase("PAST")&&!event.getTense().equalsIgnoreCase("NONE"))
					{
						calendar.add(Calendar.YEAR, +1);
						this.calendar=calendar;
					}
					else
						this.calendar=calendar;
				}
				else
				if(calendar.getTime().after(current_calendar.getTime()))
				{
					if(!event.getTense().equalsIgnoreCase("PAST")&&!event.getTense().equalsIgnoreCase("NONE"))
					{
						this.calendar=calendar;
					}
					else
					{
						calendar.add(Calendar.YEAR, -1);
						this.calendar=calendar;
					}
				}
				else
					this.calendar=calendar;
			}
			
		}
		
		
		else
		if(roi.getmis_gran().equalsIgnoreCase("year") && roi.getgran().equalsIgnoreCase("season"))
		{
			// The season handling matches the constructor without an event; the tense is not used
			// for seasons.
			Calendar start_calendar =new GregorianCalendar();
			Calendar end_calendar=new GregorianCalendar();
			if(roi.getvalue().equalsIgnoreCase("WI"))
			{
				start_calendar = new GregorianCalendar(current_calendar.get(Calendar.YEAR),0,1);
				end_calendar=new GregorianCalendar(current_calendar.get(Calendar.YEAR),2,22);
			}
			else
			if(roi.getvalue().equalsIgnoreCase("SP"))
			{
				start_calendar = new GregorianCalendar(current_calendar.get(Calendar.YEAR),2,23);
				end_calendar=new GregorianCalendar(current_calendar.get(Calendar.YEAR),5,21);
			}
			else
			if(roi.getvalue().equalsIgnoreCase("SU"))
			{
				start_calendar = new GregorianCalendar(current_calendar.get(Calendar.YEAR),5,22);
				end_calendar=new GregorianCalendar(current_calendar.get(Calendar.YEAR),8,22);
			}
			else
			if(roi.getvalue().equalsIgnoreCase("FA"))
			{
				start_calendar = new GregorianCalendar(current_calendar.get(Calendar.YEAR),8,23);
				end_calendar=new GregorianCalendar(current_calendar.get(Calendar.YEAR),11,22);
			}
			
			if(roi.getop().equalsIgnoreCase("-"))
			{
				if(end_calendar.getTime().before(current_calendar.getTime()))
				{
					this.gran="season";
					this.season=roi.getvalue();
					this.calendar=(GregorianCalendar) Calendar.getInstance();
					this.calendar.setTimeInMillis(start_calendar.getTimeInMillis()+(start_calendar.getTimeInMillis()-start_calendar.getTimeInMillis())/2);
				}
				else
				{
					this.gran="season";
					this.season=roi.getvalue();
					this.calendar=(GregorianCalendar) Calendar.getInstance();
					this.calendar.setTimeInMillis(start_calendar.getTimeInMillis()+(start_calendar.getTimeInMillis()-start_calendar.getTimeInMillis())/2);
					this.calendar.add(Calendar.YEAR, -1);
				}
			}	
			else
			if(roi.getop().equalsIgnoreCase("+"))
			{
				if(start_calendar.getTime().after(current_calendar.getTime()))
				{
					this.gran="season";
					this.season=roi.getvalue();
					this.calendar=(GregorianCalendar) Calendar.getInstance();
					this.calendar.setTimeInMillis(start_calendar.getTimeInMillis()+(start_calendar.getTimeInMillis()-start_calendar.getTimeInMillis())/2);
				}
				else
				{
					this.gran="season";
					this.season=roi.getvalue();
					this.calendar=(GregorianCalendar) Calendar.getInstance();
					this.calendar.setTimeInMillis(start_calendar.getTimeInMillis()+(start_calendar.getTimeInMillis()-start_calendar.getTimeInMillis())/2);
					this.calendar.add(Calendar.YEAR, 1);
				}
			}	
			else
			if(roi.getop().equalsIgnoreCase("no"))
			{
				this.gran="season";
				this.season=roi.getvalue();
				this.calendar=(GregorianCalendar) Calendar.getInstance();
				this.calendar.setTimeInMillis(start_calendar.getTimeInMillis()+(start_calendar.getTimeInMillis()-start_calendar.getTimeInMillis())/2);
			}
		}
			
		else
		if(roi.getmis_gran().equalsIgnoreCase("week"))
		{
			// Weekday candidate built in the anchor's year, month and week of the month. Its other
			// fields come from the current moment.
			int current_week= current_calendar.get(Calendar.WEEK_OF_MONTH);
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.set(Calendar.YEAR,current_calendar.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH,current_calendar.get(Calendar.MONTH));
			calendar.set(Calendar.WEEK_OF_MONTH,current_week);
			
			if(mappings.get(0).get(roi.getvalue())!=null)
			{
				calendar.set(Calendar.DAY_OF_WEEK,mappings.get(0).get(roi.getvalue()));
				if(roi.getop().equalsIgnoreCase("-"))
				{
					if(calendar.getTime().before(current_calendar.getTime()))
					{
						this.gran="day";
						this.calendar=calendar;
					}
					else
					{
						calendar.add(Calendar.WEEK_OF_YEAR, -1);
						this.gran="day";
						this.calendar=calendar;
					}
				}	
				else
				if(roi.getop().equalsIgnoreCase("+"))
				{
					if(calendar.getTime().after(current_calendar.getTime()))
					{
						this.gran="day";
						this.calendar=calendar;
					}
					else
					{
						calendar.add(Calendar.WEEK_OF_YEAR, 1);
						this.gran="day";
						this.calendar=calendar;
					}
				}
				else
				if((roi.getop().equalsIgnoreCase("no"))||(roi.getop().equalsIgnoreCase("")))
				{
					this.gran="day";
					// The same tense rule applies by week: an earlier day moves forward a week for
					// non-past tenses, and a later day moves back a week for PAST or NONE. An
					// exact match is kept as it is.
					if(calendar.getTime().before(current_calendar.getTime()))
					{
						if(!event.getTense().equalsIgnoreCase("PAST")&&!event.getTense().equalsIgnoreCase("NONE"))
						{
							calendar.add(Calendar.WEEK_OF_YEAR, 1);
							this.calendar=calendar;
						}
						else
							this.calendar=calendar;
					}
					else
					if(calendar.getTime().after(current_calendar.getTime()))
					{
						if(!event.getTense().equalsIgnoreCase("PAST")&&!event.getTense().equalsIgnoreCase("NONE"))
						{
							this.calendar=calendar;
						}
						else
						{
							calendar.add(Calendar.WEEK_OF_YEAR, -1);
							this.calendar=calendar;
						}
					}
					else
						this.calendar=calendar;
				}
					
			}
			else
			{
				// weekend: anchored on Saturday
				calendar.set(Calendar.DAY_OF_WEEK,7);
				if(roi.getop().equalsIgnoreCase("-"))
				{
					if(calendar.getTime().before(current_calendar.getTime()))
					{
						this.gran="week";
						this.day_of_week="WE";
						this.calendar=calendar;
					}
					else
					{
						calendar.add(Calendar.WEEK_OF_YEAR, -1);
						this.gran="week";
						this.day_of_week="WE";
						this.calendar=calendar;
					}
				}	
				else
				if(roi.getop().equalsIgnoreCase("+"))
				{
					if(calendar.getTime().after(current_calendar.getTime()))
					{
						this.gran="week";
						this.day_of_week="WE";
						this.calendar=calendar;
					}
					else
					{
						calendar.add(Calendar.WEEK_OF_YEAR, 1);
						this.gran="week";
						this.day_of_week="WE";
						this.calendar=calendar;
					}
				}
				else
					if(roi.getop().equalsIgnoreCase("no"))
					{
						// A weekend with op "no" follows the same tense rule, moving the Saturday
						// by one week forward or back.
						this.gran="week";
						this.day_of_week="WE";
						if(calendar.getTime().before(current_calendar.getTime()))
						{
							if(!event.getTense().equalsIgnoreCase("PAST")&&!event.getTense().equalsIgnoreCase("NONE"))
							{
								calendar.add(Calendar.WEEK_OF_YEAR, 1);
								this.calendar=calendar;
							}
							else
								this.calendar=calendar;
						}
						else
						if(calendar.getTime().after(current_calendar.getTime()))
						{
							if(!event.getTense().equalsIgnoreCase("PAST")&&!event.getTense().equalsIgnoreCase("NONE"))
							{
								this.calendar=calendar;
							}
							else
							{
								calendar.add(Calendar.WEEK_OF_YEAR, -1);
								this.calendar=calendar;
							}
						}
						else
							this.calendar=calendar;
					}
			}
		}
		// calendar keeps the default zone here and is not shifted, so the snapshot holds the same
		// fields as calendar.
		this.calendar_nn=(GregorianCalendar) this.calendar.clone();
		

		this.type="date";
		this.subtype="relative_offset";
		
		if(Timex3Extraction.dimensions.get(getgran())<1)
	  		setTimeMLtype("TIME");
	  	else setTimeMLtype("DATE");
		
	  	setTimex2Value();
		setTimex3Value();
		setEmmValue();
	
	}


	public String getdecade()
	{
		return this.decade;
	}
	
	/**
	 * Private: only the constructors that read text set the decade, through this setter.
	 */
	private void setdecade(String decade)
	{
		this.decade=decade;
	}
	
	public String getyear()
	{
		return this.year;
	}
	
	/**
	 * A four-digit year is kept as it is. A two-digit year gets a century from its first digit:
	 * "05" gives "2005", while "87" and "15" give "1987" and "1915". Null or any other length is
	 * stored unchanged.
	 */
	public void setyear(String year)
	{		
		if(year!=null && year.length()==4)
		{
			this.year=year;
		}
		else if(year!=null && year.length()==2)
		{
			// SET THE CENTURY
			if(year.charAt(0)=='0') this.year="20"+year;
			else this.year="19"+year;
		}
		else this.year=year;
	}
	
	public String getseason()
	{
		return this.season;
	}
	
	public void setseason(String season)
	{
		this.season=season;
	}
	
	public String getmonth()
	{
		return this.month;
	}
	
	public void setmonth(String month)
	{
		this.month=month;
	}

	public String getweek_of_year()
	{
		return this.week_of_year;
	}
	
	public void setweek_of_year(String week_of_year)
	{
		this.week_of_year=week_of_year;
	}
	
	public String getday_of_week()
	{
		return this.day_of_week;
	}
	
	public void setday_of_week(String day_of_week)
	{
		this.day_of_week=day_of_week;
	}
	
	public String getday_of_month()
	{
		return this.day_of_month;
	}
	
	public void setday_of_month(String day_of_month)
	{
		this.day_of_month=day_of_month;
	}

	public String gettime_of_day()
	{
		return this.time_of_day;
	}
	
	public void settime_of_day(String time_of_day)
	{
		this.time_of_day=time_of_day;	  
	}
	
	
	public String gethour()
	{
		return this.hour;
	}
	
	/**
	 * A null hour is ignored, so a value already held, such as the "00" default, is kept;
	 * otherwise the text is normalised by Timex2ItemExtractor.ParseHours.
	 */
	public void sethour(String hour)
	{
	  	if(hour!=null)
	  	this.hour=Timex2ItemExtractor.ParseHours(hour);
	}
	
	public String getminute()
	{
		return this.minute;
	}
	
	/**
	 * Like sethour, this ignores null and normalises through Timex2ItemExtractor.ParseMinutes.
	 */
	public void setminute(String minute)
	{
	  	if(minute!=null)
	  	this.minute=Timex2ItemExtractor.ParseMinutes(minute);
	}
	
	public String getsecond()
	{
		return this.second;
	}
	
	/**
	 * Stored as given, null included. The constructors later run Integer.parseInt on it, so a
	 * non-null second must be numeric.
	 */
	public void setsecond(String second)
	{  
	  	this.second=second;
	}
	
	public String getday_period()
	{
		return this.day_period;
	}
	
	/**
	 * MO becomes AM, and AF, EV and NI become PM. Any other code is stored as it is and must then
	 * be a key of mappings.get(2) when the calendar's AM_PM field is set.
	 */
	public void setday_period(String day_period)
	{
	  	// A null day period is ignored, so the 24-hour branch is used.
	  	if(day_period!=null){
		  	if(day_period.equalsIgnoreCase("MO"))
		  		this.day_period="AM";
		  	else 
		  		if (day_period.equalsIgnoreCase("AF")||day_period.equalsIgnoreCase("EV")||day_period.equalsIgnoreCase("NI"))
		  		this.day_period="PM";
		  	else
		  		this.day_period=day_period;  
	  }
	}
	
	/**
	 * Null is ignored, and "" or "-" are both stored as the empty string.
	 */
	public void settime_zone_code(String tzcode)
	{
	  	if(tzcode!=null)
	  	{
	  		if(tzcode.equals("")||tzcode.equals("-")) this.time_zone_code="";
	  		else this.time_zone_code=tzcode;
	  	}
	}
	
	public String gettime_zone_code()
	{
		return this.time_zone_code;
	}
	
	/**
	 * Null is ignored, and "" or "-" are both stored as the empty string. An empty offset still
	 * counts as present when the hour, minute and second formats choose their pattern.
	 */
	public void settime_zone_offset(String gmt)
	{
	  	if(gmt!=null)
	  	{
	  		if(gmt.equals("")||gmt.equals("-")) this.time_zone_offset="";
	  		else this.time_zone_offset=gmt;
	  	}
	}
	
	public String gettime_zone_offset()
	{
		return this.time_zone_offset;
	}
	
	/**
	 * Writes the TIMEX2 value from calendar_nn according to gran. A gran not listed below leaves
	 * value as it was.
	 */
	@Override
	public void setTimex2Value()
  	{
		// Without a snapshot, only a decade can still be rendered, from the stored decade string;
		// everything else becomes null.
		if(calendar_nn!=null)
		{
	  		if(gran.equalsIgnoreCase("decade"))
	  		{
	  			SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
	  			// yyyy is cut to its first three digits, so 1995 gives "199".
	  			value=yearDateFormat.format(this.calendar_nn.getTime()).substring(0, 3);
	  		}
	  		else
	  		if(gran.equalsIgnoreCase("year"))
	  		{
	  			SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
	  			value=yearDateFormat.format(this.calendar_nn.getTime());
	  		}
	  		else if(gran.equalsIgnoreCase("season"))
	  		{
	  			SimpleDateFormat monthDateFormat = new SimpleDateFormat("yyyy-");
	  			// The season code is appended to the year, for example "2010-SU".
	  			value=monthDateFormat.format(this.calendar_nn.getTime()).concat(season);
	  		}
		  	else
	  		if(gran.equalsIgnoreCase("month"))
		  	{
	  			SimpleDateFormat monthDateFormat = new SimpleDateFormat("yyyy-MM");
	  			value=monthDateFormat.format(this.calendar_nn.getTime());
	  		}
	  		else
	  		if(gran.equalsIgnoreCase("week"))
	  		{
	  			// Only gran week uses day_of_week. "WE" adds the weekend suffix, as in
	  			// "2010-W7-WE".
	  			if(this.getday_of_week()!=null && this.getday_of_week().equalsIgnoreCase("WE"))
	  			{
	  				// In SimpleDateFormat, w is the locale week of year without padding and Y is
	  				// the year that week belongs to, so a late-December date in week 1 gets the
	  				// next year.
	  				SimpleDateFormat weekDateFormat = new SimpleDateFormat("YYYY-'W'w-'WE'");
	  				value=weekDateFormat.format(this.calendar_nn.getTime());
	  			}
	  			else
	  			{
	  				// w is not padded here, so week 7 prints as "W7", whereas setTimex3Value
	  				// prints "W07".
	  				SimpleDateFormat weekDateFormat = new SimpleDateFormat("YYYY-'W'w");
	  				value=weekDateFormat.format(this.calendar_nn.getTime());
	  			}
	  		}
	  		else
	  		if(gran.equalsIgnoreCase("day"))
	  		{
	  			// At day granularity a set time_of_day is appended after "T", for example
	  			// "2010-03-15T" followed by the time of day.
	  			if(this.gettime_of_day()!=null)
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		  			value=dayDateFormat.format(this.calendar_nn.getTime()).concat("T").concat(time_of_day);
	  			}
	  			else
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	  				value=dayDateFormat.format(this.calendar_nn.getTime());
	  			}
	  		}
	  		else
	  		if(gran.equalsIgnoreCase("time_of_day"))
	  		{
	  			if(this.gettime_of_day()!=null)
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		  			value=dayDateFormat.format(this.calendar_nn.getTime()).concat("T").concat(time_of_day);
	  			}
	  			else
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	  				value=dayDateFormat.format(this.calendar_nn.getTime());
	  			}
	  		}
		  	else
	  		if(gran.equalsIgnoreCase("hour"))
	  		{
		  		// Pattern choice: any non-null offset, even an empty one, appends a numeric zone
		  		// such as +0200. Otherwise a zone code appends a literal Z, and with neither no
		  		// zone is printed. TIMEX2 keeps the minutes at hour granularity.
		  		if(this.gettime_zone_offset()!=null)
		  		{
			  		SimpleDateFormat hourTZoffsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
		  			value=hourTZoffsetDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		if(this.gettime_zone_code()!=null)
		  		{
			  		SimpleDateFormat hourTZGMTDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		  			value=hourTZGMTDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
			  		SimpleDateFormat hournoTZDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		  			value=hournoTZDateFormat.format(this.calendar_nn.getTime());
		  		}
	  		}
		  	else
	  		if(gran.equalsIgnoreCase("minute"))
	  		{
		  		if(this.gettime_zone_offset()!=null)
		  		{
			  		SimpleDateFormat hourTZoffsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
		  			value=hourTZoffsetDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		if(this.gettime_zone_code()!=null)
		  		{
			  		SimpleDateFormat hourTZGMTDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		  			value=hourTZGMTDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
			  		SimpleDateFormat hournoTZDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		  			value=hournoTZDateFormat.format(this.calendar_nn.getTime());
		  		}
	  		}
		  	else
	  		if(gran.equalsIgnoreCase("second"))
	  		{
	  			if(this.gettime_zone_offset()!=null)
		  		{
			  		SimpleDateFormat hourTZoffsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		  			value=hourTZoffsetDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		if(this.gettime_zone_code()!=null)
		  		{
			  		SimpleDateFormat hourTZGMTDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		  			value=hourTZGMTDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
			  		SimpleDateFormat hournoTZDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		  			value=hournoTZDateFormat.format(this.calendar_nn.getTime());
		  		}
			}
		}
	  	else
	  	{
	  		// This test repeats the outer one negated, so it reduces to checking for a decade.
	  		if(this.calendar_nn==null && gran.equalsIgnoreCase("decade"))
	  		{
	  			value=this.decade;
	  		}
	  		else
	  			value=null;
	  	}
  	}
	

	/**
	 * Builds the TIMEX3 value the same way as setTimex2Value, but pads week numbers and truncates
	 * the clock at hour and minute granularity. A gran not listed leaves timex3value unchanged.
	 */
	public void setTimex3Value()
  	{
		if(calendar_nn!=null)
		{
	  		if(gran.equalsIgnoreCase("decade"))
	  		{
	  			SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
	  			timex3value=yearDateFormat.format(this.calendar_nn.getTime()).substring(0, 3);
	  		}
	  		else
	  		if(gran.equalsIgnoreCase("year"))
	  		{
	  			SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
	  			timex3value=yearDateFormat.format(this.calendar_nn.getTime());
	  		}
	  		else 
	  		if(gran.equalsIgnoreCase("season"))
	  		{
	  			SimpleDateFormat monthDateFormat = new SimpleDateFormat("yyyy-");
	  			timex3value=monthDateFormat.format(this.calendar_nn.getTime()).concat(season);
	  		}
	  		else
		  	if(gran.equalsIgnoreCase("month"))
		  	{
		  		SimpleDateFormat monthDateFormat = new SimpleDateFormat("yyyy-MM");
		  		timex3value=monthDateFormat.format(this.calendar_nn.getTime());
		  	}
		  	else
	  		if(gran.equalsIgnoreCase("week"))
	  		{
	  			if(this.getday_of_week()!=null &&this.getday_of_week().equalsIgnoreCase("WE"))
		  		{
		  			// ww pads the week to two digits, so week 7 gives "2010-W07-WE".
		  			SimpleDateFormat weekDateFormat = new SimpleDateFormat("YYYY-'W'ww-'WE'");
		  			timex3value=weekDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
		  			SimpleDateFormat weekDateFormat = new SimpleDateFormat("YYYY-'W'ww");
		  			timex3value=weekDateFormat.format(this.calendar_nn.getTime());
		  		}
	  		}
	  		else
	  		if(gran.equalsIgnoreCase("day"))
	  		{
	  			if(this.gettime_of_day()!=null)
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		  			timex3value=dayDateFormat.format(this.calendar_nn.getTime()).concat("T").concat(time_of_day);
	  			}
	  			else
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	  				timex3value=dayDateFormat.format(this.calendar_nn.getTime());
	  			}
	  		}
	  		else
	  		if(gran.equalsIgnoreCase("time_of_day"))
	  		{
	  			if(this.gettime_of_day()!=null)
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		  			timex3value=dayDateFormat.format(this.calendar_nn.getTime()).concat("T").concat(time_of_day);
	  			}
	  			else
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	  				timex3value=dayDateFormat.format(this.calendar_nn.getTime());
	  			}
	  		}
		  	else
	  		if(gran.equalsIgnoreCase("hour"))
	  		{
	  			// The minute is zeroed in calendar_nn itself, so 10:45 becomes "T10:00" here and
	  			// in setEmmValue, while setTimex2Value, called earlier, kept 10:45.
	  			calendar_nn.set(Calendar.MINUTE, 0);
		  		if(this.gettime_zone_offset()!=null)
		  		{
			  		SimpleDateFormat hourTZoffsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
			  		timex3value=hourTZoffsetDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		if(this.gettime_zone_code()!=null)
		  		{
			  		SimpleDateFormat hourTZGMTDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
			  		timex3value=hourTZGMTDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
			  		SimpleDateFormat hournoTZDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		  			timex3value=hournoTZDateFormat.format(this.calendar_nn.getTime());
		  		}
	  		}
		  	else
	  		if(gran.equalsIgnoreCase("minute"))
	  		{
	  			// The second is zeroed in calendar_nn itself, and setEmmValue later sees the
	  			// zeroed value too.
	  			calendar_nn.set(Calendar.SECOND, 0);
		  		if(this.gettime_zone_offset()!=null)
		  		{
			  		SimpleDateFormat hourTZoffsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
					timex3value=hourTZoffsetDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		if(this.gettime_zone_code()!=null)
		  		{
			  		SimpleDateFormat hourTZGMTDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
					timex3value=hourTZGMTDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
			  		SimpleDateFormat hournoTZDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		  			timex3value=hournoTZDateFormat.format(this.calendar_nn.getTime());
		  		}
	  		}
		  	else
	  		if(gran.equalsIgnoreCase("second"))
	  		{
	  			if(this.gettime_zone_offset()!=null)
		  		{
			  		SimpleDateFormat hourTZoffsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			  		timex3value=hourTZoffsetDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		if(this.gettime_zone_code()!=null)
		  		{
			  		SimpleDateFormat hourTZGMTDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			  		timex3value=hourTZGMTDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
			  		SimpleDateFormat hournoTZDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		  			timex3value=hournoTZDateFormat.format(this.calendar_nn.getTime());
		  		}
			}
		}
	  	else
	  	{
	  		if(this.calendar_nn==null && gran.equalsIgnoreCase("decade"))
	  		{
	  			timex3value=this.decade;
	  		}
	  		else
	  		timex3value=null;
	  	}
  	}
	
	/**
	 * Splits calendar_nn into start and end year, month and day strings, with the same date on
	 * both ends, and "-" for parts finer than the granularity. Season and time_of_day have no
	 * branch, so their slots keep whatever a new FrontexRepresentation holds.
	 */
	@Override
	public void setFrontexSlots()
  	{
	  	// A new object is created on each call, so slots from an earlier call are dropped even
	  	// when calendar_nn is null.
	  	frontex_slots=new FrontexRepresentation();
	  	if(this.calendar_nn!=null)
	  	{
	  		if(gran.equalsIgnoreCase("decade"))
	  		{
	  			SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
	  			// As in the value strings, a decade keeps only the first three digits of the year.
	  			frontex_slots.Start_Year=yearDateFormat.format(this.calendar_nn.getTime()).substring(0, 3);
	  			frontex_slots.Start_Month="-";
		  		frontex_slots.Start_Day="-";
		  		frontex_slots.End_Year=yearDateFormat.format(this.calendar_nn.getTime()).substring(0, 3);
	  			frontex_slots.End_Month="-";
		  		frontex_slots.End_Day="-";
	  		}
	  		else
	  			if(gran.equalsIgnoreCase("year"))
		  		{
		  			frontex_slots.Start_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  		frontex_slots.Start_Month="-";
			  		frontex_slots.Start_Day="-";
			  		frontex_slots.End_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  		frontex_slots.End_Month="-";
			  		frontex_slots.End_Day="-";
		  		}
		  		else
			  	if(gran.equalsIgnoreCase("month"))
			  	{
			  		frontex_slots.Start_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  		// Calendar months are zero-based, so 1 is added: March is stored as "3".
			  		frontex_slots.Start_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.Start_Day="-";
			  		frontex_slots.End_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  		frontex_slots.End_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.End_Day="-";
			  	}
			  	else
			  	if(gran.equalsIgnoreCase("week"))
			  	{
		  			// A week is reported as the single date held in calendar_nn, not as a span of
		  			// seven days.
		  			frontex_slots.Start_Day=(new Integer(calendar_nn.get(Calendar.DAY_OF_MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.DAY_OF_MONTH)):"-";
			  		frontex_slots.Start_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.Start_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  		frontex_slots.End_Day=(new Integer(calendar_nn.get(Calendar.DAY_OF_MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.DAY_OF_MONTH)):"-";
			  		frontex_slots.End_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.End_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  	}
		  		else
		  		if(gran.equalsIgnoreCase("day"))
			  	{
		  			frontex_slots.Start_Day=(new Integer(calendar_nn.get(Calendar.DAY_OF_MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.DAY_OF_MONTH)):"-";
			  		frontex_slots.Start_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.Start_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  		frontex_slots.End_Day=(new Integer(calendar_nn.get(Calendar.DAY_OF_MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.DAY_OF_MONTH)):"-";
			  		frontex_slots.End_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.End_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  	}
		  		else
		  		if(gran.equalsIgnoreCase("hour"))
			  	{
		  			frontex_slots.Start_Day=(new Integer(calendar_nn.get(Calendar.DAY_OF_MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.DAY_OF_MONTH)):"-";
			  		frontex_slots.Start_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.Start_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  		frontex_slots.End_Day=(new Integer(calendar_nn.get(Calendar.DAY_OF_MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.DAY_OF_MONTH)):"-";
			  		frontex_slots.End_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.End_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  	}
		  		else
		  		if(gran.equalsIgnoreCase("minute"))
			  	{
		  			frontex_slots.Start_Day=(new Integer(calendar_nn.get(Calendar.DAY_OF_MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.DAY_OF_MONTH)):"-";
			  		frontex_slots.Start_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.Start_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  		frontex_slots.End_Day=(new Integer(calendar_nn.get(Calendar.DAY_OF_MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.DAY_OF_MONTH)):"-";
			  		frontex_slots.End_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.End_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  	}
		  		else
		  		if(gran.equalsIgnoreCase("second"))
			  	{
		  			frontex_slots.Start_Day=(new Integer(calendar_nn.get(Calendar.DAY_OF_MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.DAY_OF_MONTH)):"-";
			  		frontex_slots.Start_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.Start_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  		frontex_slots.End_Day=(new Integer(calendar_nn.get(Calendar.DAY_OF_MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.DAY_OF_MONTH)):"-";
			  		frontex_slots.End_Month=(new Integer(calendar_nn.get(Calendar.MONTH))!=null)?String.valueOf(calendar_nn.get(Calendar.MONTH)+1):"-";
			  		frontex_slots.End_Year=(new Integer(calendar_nn.get(Calendar.YEAR))!=null)?String.valueOf(calendar_nn.get(Calendar.YEAR)):"-";
			  	}
	  	}
	}
	
	/**
	 * Builds the EMM value like setTimex3Value, with padded weeks and truncated hours and minutes,
	 * but never prints a zone, so all three branches under hour, minute and second give the same
	 * pattern.
	 */
	public void setEmmValue()
  	{
		if(calendar_nn!=null)
		{
	  		if(gran.equalsIgnoreCase("decade"))
	  		{
	  			SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
	  			emmValue=yearDateFormat.format(this.calendar_nn.getTime()).substring(0, 3);
	  		}
	  		else
	  		if(gran.equalsIgnoreCase("year"))
	  		{
	  			SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
	  			emmValue=yearDateFormat.format(this.calendar_nn.getTime());
	  		}
	  		else 
	  		if(gran.equalsIgnoreCase("season"))
	  		{
	  			SimpleDateFormat monthDateFormat = new SimpleDateFormat("yyyy-");
	  			emmValue=monthDateFormat.format(this.calendar_nn.getTime()).concat(season);
	  		}
	  		else
		  	if(gran.equalsIgnoreCase("month"))
		  	{
		  		SimpleDateFormat monthDateFormat = new SimpleDateFormat("yyyy-MM");
		  		emmValue=monthDateFormat.format(this.calendar_nn.getTime());
		  	}
		  	else
	  		if(gran.equalsIgnoreCase("week"))
	  		{
	  			if(this.getday_of_week()!=null &&this.getday_of_week().equalsIgnoreCase("WE"))
		  		{
		  			SimpleDateFormat weekDateFormat = new SimpleDateFormat("YYYY-'W'ww-'WE'");
		  			emmValue=weekDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
		  			SimpleDateFormat weekDateFormat = new SimpleDateFormat("YYYY-'W'ww");
		  			emmValue=weekDateFormat.format(this.calendar_nn.getTime());
		  		}
	  		}
	  		else
	  		if(gran.equalsIgnoreCase("day"))
	  		{
	  			if(this.gettime_of_day()!=null)
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		  			emmValue=dayDateFormat.format(this.calendar_nn.getTime()).concat("T").concat(time_of_day);
	  			}
	  			else
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	  				emmValue=dayDateFormat.format(this.calendar_nn.getTime());
	  			}
	  		}
	  		else
	  		if(gran.equalsIgnoreCase("time_of_day"))
	  		{
	  			if(this.gettime_of_day()!=null)
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		  			emmValue=dayDateFormat.format(this.calendar_nn.getTime()).concat("T").concat(time_of_day);
	  			}
	  			else
	  			{
	  				SimpleDateFormat dayDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	  				emmValue=dayDateFormat.format(this.calendar_nn.getTime());
	  			}
	  		}
		  	else
	  		if(gran.equalsIgnoreCase("hour"))
	  		{
	  			// Zeroing the minute again has no further effect when setTimex3Value has already
	  			// run, but it keeps this method correct when it is called on its own.
	  			calendar_nn.set(Calendar.MINUTE, 0);
		  		if(this.gettime_zone_offset()!=null)
		  		{
			  		// The pattern is the same whether an offset, a code or neither is present; the
			  		// branches differ only in name.
			  		SimpleDateFormat hourTZoffsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
			  		emmValue=hourTZoffsetDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		if(this.gettime_zone_code()!=null)
		  		{
			  		SimpleDateFormat hourTZGMTDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
			  		emmValue=hourTZGMTDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
			  		SimpleDateFormat hournoTZDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		  			emmValue=hournoTZDateFormat.format(this.calendar_nn.getTime());
		  		}
	  		}
		  	else
	  		if(gran.equalsIgnoreCase("minute"))
	  		{
	  			calendar_nn.set(Calendar.SECOND, 0);
		  		if(this.gettime_zone_offset()!=null)
		  		{
			  		SimpleDateFormat hourTZoffsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
					emmValue=hourTZoffsetDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		if(this.gettime_zone_code()!=null)
		  		{
			  		SimpleDateFormat hourTZGMTDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
					emmValue=hourTZGMTDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
			  		SimpleDateFormat hournoTZDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		  			emmValue=hournoTZDateFormat.format(this.calendar_nn.getTime());
		  		}
	  		}
		  	else
	  		if(gran.equalsIgnoreCase("second"))
	  		{
	  			if(this.gettime_zone_offset()!=null)
		  		{
			  		SimpleDateFormat hourTZoffsetDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			  		emmValue=hourTZoffsetDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		if(this.gettime_zone_code()!=null)
		  		{
			  		SimpleDateFormat hourTZGMTDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			  		emmValue=hourTZGMTDateFormat.format(this.calendar_nn.getTime());
		  		}
		  		else
		  		{
			  		SimpleDateFormat hournoTZDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		  			emmValue=hournoTZDateFormat.format(this.calendar_nn.getTime());
		  		}
			}
		}
	  	else
	  	{
	  		if(this.calendar_nn==null && gran.equalsIgnoreCase("decade"))
	  		{
	  			emmValue=this.decade;
	  		}
	  		else
	  			emmValue=null;
	  	}
  	}

	/**
	 * Returns the string last written by setEmmValue, or null if that method has not produced one.
	 */
	@Override
	public String getemmValue()
	{
		return emmValue;
	}
	
}
