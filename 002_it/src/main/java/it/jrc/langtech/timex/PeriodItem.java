/*
 * Builds duration ("period") time expressions from grammar matches and resolves them into a lower
 * and an upper calendar boundary plus a count of granularity units. A constructor first fills mod,
 * quant, gran, direction and related attributes from a feature structure, or derives a period
 * directly from two items. One of the setPeriodItem methods is then called with anchor items to
 * compute boundary1, boundary2 and quant. Each of those steps ends by rebuilding the TIMEX2,
 * TIMEX3 and EMM value strings from gran and quant, and setFrontexSlots later turns the boundaries
 * into year, month and day slots, writing "unbound" for a missing side.
 */
package it.jrc.langtech.timex;

import it.jrc.lt.regexpfs.GrammarInterpreter;
import it.jrc.lt.regexpfs.InputFeatureStructure;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Duration item whose extent is held as two calendars; either one is left null when the period is
 * open on that side, with quant set to "infinite".
 */
public class PeriodItem extends GenericTimexItem {
	/**
	 * Holds "single_bound" when anchor_dir is STARTING or ENDING and "double_bound" when it is
	 * DURING; any other direction leaves it null.
	 */
	String bounding;
	/**
	 * Direction after normalisation: "-" or "END" become ENDING, "+" or "BEGIN" become STARTING,
	 * and any other value is kept as given.
	 */
	String anchor_dir;
	/**
	 * Number of gran units as a string; besides digits it may be empty, "-", "infinite" or null,
	 * and the value builders test for these forms.
	 */
	String quant;
	/**
	 * Item the period is measured from, set by setPeriodItemSpan and setPeriodItemAnchor before
	 * anchor_val is read from it.
	 */
	GenericTimexItem anchor_timex;
	/**
	 * Earlier edge of the period, or null when the period has no lower bound.
	 */
	private GregorianCalendar boundary1;
	/**
	 * Later edge of the period, or null when the period has no upper bound.
	 */
	private GregorianCalendar boundary2;
	/**
	 * TIMEX2 value of anchor_timex, copied by setanchor_val.
	 */
	String anchor_val;
	
	/**
	 * May return null for a period that is open at the start.
	 */
	public GregorianCalendar getBoundary1(){
		return boundary1;
	}
	/**
	 * May return null for a period that is open at the end.
	 */
	public GregorianCalendar getBoundary2(){
		return boundary2;
	}
	/**
	 * Only stores the calendar; the value strings and quant are not recomputed.
	 */
	public void setBoundary1(GregorianCalendar boundary1){
		this.boundary1 = boundary1;
	}
	public void setBoundary2(GregorianCalendar boundary2){
		this.boundary2 = boundary2;
	}
	
	
	/**
	 * Reads each attribute by its position l, looking its name up in the grammar interpreter for
	 * intType; attributes with other names are ignored, so only the listed ones reach this item.
	 */
	public PeriodItem(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text) {
		int start = fs.getStart(), end = fs.getEnd(); 
		this.setPosFrom(start);
		this.setPosTo(end);
		// end is inclusive, so one is added to get the exclusive end substring needs.
		this.setMatch(text.substring(start, end + 1));
		int numAttrValPairs = fs.getLen();
	
		for (int l=0; l<numAttrValPairs; l++) { 				
				String attributeName = myGInt.getAttributeName(intType, l);
				String value = fs.getValue(l);
				if (attributeName.equalsIgnoreCase("mod")){
					mod = value;
				}
				else if (attributeName.equalsIgnoreCase("quant")){
					// A quant written as "a+b" is stored as the sum, e.g. "3+2" gives "5" and "3+"
					// gives "3" because the split has one part; a value without "+" is stored
					// unchanged.
					if (value != null) quant = String.valueOf((value.contains("+") ? Integer.parseInt(value.split("\\+")[0]) + (value.split("\\+").length == 2 ? Integer.parseInt(value.split("\\+")[1]) : 0) : value));
				}
				else if (attributeName.equalsIgnoreCase("gran")){
					gran = value;
				}
				else if (attributeName.equalsIgnoreCase("dir")){
					// The short and word forms both map onto the two names that the bounding test
					// and setPeriodItemSpan compare against.
					if (value.equalsIgnoreCase("-") || value.equalsIgnoreCase("END")) this.anchor_dir = "ENDING";
					else if (value.equalsIgnoreCase("+") || value.equalsIgnoreCase("BEGIN")) this.anchor_dir = "STARTING";
					else this.anchor_dir = value;
				}
				else if (attributeName.equalsIgnoreCase("ref_type")){
					ref_type = value;
				}
				else if (attributeName.equalsIgnoreCase("rule")){
					rule = value;
				}
				else if (attributeName.equalsIgnoreCase("signal")){
					this.setsignal(value);
				}	
		
			}
			this.settype("period");
			this.setsubtype("period");
			this.setTimeMLtype("DURATION");
			// bounding is derived only after all attributes are read, because dir may come in any
			// position.
			if (this.anchor_dir.equalsIgnoreCase("STARTING") || this.anchor_dir.equalsIgnoreCase("ENDING")) 
				this.bounding = "single_bound";
			else if (this.anchor_dir.equalsIgnoreCase("DURING")) 
				this.bounding = "double_bound";
			
		}
		
	/**
	 * Same result as the positional constructor, but each attribute is fetched through its index
	 * in attrIndexMap under an upper-case key, and signal is not read.
	 */
	public PeriodItem(InputFeatureStructure fs, GrammarInterpreter myGInt, int intType, String text,HashMap<String,Integer> attrIndexMap) {
		int start = fs.getStart(), end = fs.getEnd(); 
		this.setPosFrom(start);
		this.setPosTo(end);
		this.setMatch(text.substring(start,end+1));
		this.mod = fs.getValue(attrIndexMap.get("MOD"));
		String value = fs.getValue(attrIndexMap.get("QUANT"));;
		// Same summing rule as the positional constructor: "3+2" is stored as "5".
		if (value != null) this.quant = String.valueOf((value.contains("+") ? Integer.parseInt(value.split("\\+")[0]) + (value.split("\\+").length == 2 ? Integer.parseInt(value.split("\\+")[1]) : 0) : value));
		this.gran = fs.getValue(attrIndexMap.get("GRAN"));
		
		value = fs.getValue(attrIndexMap.get("DIR"));;
		// Normalised exactly as in the positional constructor so bounding can be derived below.
		if (value.equalsIgnoreCase("-") || value.equalsIgnoreCase("END")) this.anchor_dir = "ENDING";
		else if (value.equalsIgnoreCase("+") || value.equalsIgnoreCase("BEGIN")) this.anchor_dir = "STARTING";
		else this.anchor_dir = value;		
		
		this.ref_type = fs.getValue(attrIndexMap.get("REF_TYPE"));;
		this.rule = fs.getValue(attrIndexMap.get("RULE"));;
		this.settype("period");
		this.setsubtype("period");
		this.setTimeMLtype("DURATION");
		if (this.anchor_dir.equalsIgnoreCase("STARTING") || this.anchor_dir.equalsIgnoreCase("ENDING")) 
			this.bounding = "single_bound";
		else if (this.anchor_dir.equalsIgnoreCase("DURING")) 
			this.bounding = "double_bound";
	
	}
	
	/**
	 * Builds a period of quant gran units running forward from the anchor for STARTING and
	 * backward for any other direction, then orders the two ends so boundary1 is the earlier one.
	 */
	public void setPeriodItemSpan(GenericTimexItem gti) {
		// A missing or "-" quant counts as one unit, so "last month" becomes a one-month span.
		if (this.quant == null || this.quant.equalsIgnoreCase("-")) 
			this.setquant("1");
		this.anchor_timex = gti;
		// anchor_timex must be assigned first because setanchor_val reads from it.
		this.setanchor_val();		
		// Works on a clone so the anchor item's own calendar is left as it was.
		GregorianCalendar calendar = (GregorianCalendar) gti.getcalendar().clone();
		boundary1 = (GregorianCalendar) gti.getcalendar().clone();
		if (this.getgran().equalsIgnoreCase("decade")) {
			// Offset is the sign (empty for STARTING, "-" otherwise) joined to quant, with an
			// empty quant read as 3, times ten years; e.g. ENDING with quant "2" from 2010 moves
			// back 20 years to 1990.
			calendar.add(Calendar.YEAR,Integer.parseInt((this.anchor_dir.equalsIgnoreCase("STARTING") ? "" : "-").concat(this.getquant().equals("") ? "3" : this.getquant()))*10);		
		}
		else if (this.getgran().equalsIgnoreCase("year")){
			// The year offset is checked before it is applied: a result below 1860 is replaced by
			// 1861-03-17 and one above 2199 by 2199-12-31, otherwise the years are added normally.
			if ((calendar.get(Calendar.YEAR)+Integer.parseInt((this.anchor_dir.equalsIgnoreCase("STARTING") ? "" : "-").concat(this.getquant().equals("") ? "3" : this.getquant()))) < 1860){
				calendar.set(Calendar.YEAR, 1861);
				calendar.set(Calendar.MONTH, Calendar.MARCH);
				calendar.set(Calendar.DATE, 17);
			}
			else if ((calendar.get(Calendar.YEAR)+Integer.parseInt((this.anchor_dir.equalsIgnoreCase("STARTING") ? "" : "-").concat(this.getquant().equals("") ? "3" : this.getquant()))) > 2199){
				calendar.set(Calendar.YEAR, 2199);
				calendar.set(Calendar.MONTH, Calendar.DECEMBER);
				calendar.set(Calendar.DATE, 31);
			}
			else {
				calendar.add(Calendar.YEAR,Integer.parseInt((this.anchor_dir.equalsIgnoreCase("STARTING") ? "" : "-").concat(this.getquant().equals("") ? "3" : this.getquant())));
			}
		}
		else if (this.getgran().equalsIgnoreCase("month")) calendar.add(Calendar.MONTH,Integer.parseInt((this.anchor_dir.equalsIgnoreCase("STARTING") ? "" : "-").concat(this.getquant().equals("") ? "3" : this.getquant())));		
		else if (this.getgran().equalsIgnoreCase("week")) calendar.add(Calendar.WEEK_OF_YEAR,Integer.parseInt((this.anchor_dir.equalsIgnoreCase("STARTING") ? "" : "-").concat(this.getquant().equals("") ? "3" : this.getquant())));
		else if (this.getgran().equalsIgnoreCase("day")) calendar.add(Calendar.DATE,Integer.parseInt((this.anchor_dir.equalsIgnoreCase("STARTING") ? "" : "-").concat(this.getquant().equals("") ? "3" : this.getquant())));		
		else if (this.getgran().equalsIgnoreCase("hour")) calendar.add(Calendar.HOUR_OF_DAY,Integer.parseInt((this.anchor_dir.equalsIgnoreCase("STARTING") ? "" : "-").concat(this.getquant().equals("") ? "3" : this.getquant())));
		else if (this.getgran().equalsIgnoreCase("minute")) calendar.add(Calendar.MINUTE,Integer.parseInt((this.anchor_dir.equalsIgnoreCase("STARTING") ? "" : "-").concat(this.getquant().equals("") ? "3" : this.getquant())));
		// Orders the ends; e.g. ENDING, month, quant "2" from 2010-05-15 gives 2010-03-15, which
		// is not after the anchor, so it becomes boundary1 and the anchor becomes boundary2. A
		// gran with no branch above leaves both ends equal to the anchor.
		if (boundary1.before(calendar)) boundary2 = calendar; 
		else {boundary2 = boundary1; boundary1 = calendar;}
		this.setTimeMLtype("DURATION");	
		// Rebuilt last because the value strings depend on the quant and gran settled above.
		this.setTimex2Value();
		this.setTimex3Value();
		this.setemmValue();
	}
	
	/**
	 * Fixes the boundaries between anchor gti and a second item uti according to bounding and
	 * anchor_dir, and recomputes quant as the distance between them; a "season" gran is handled as
	 * month.
	 */
	public void setPeriodItemAnchor(GenericTimexItem gti, GenericTimexItem uti){
		anchor_timex = gti;
		this.setanchor_val();
		this.gran = (gti.getgran().equalsIgnoreCase("season") ? "month" : gti.getgran());
		// A single-bound period runs between the two items, or is open-ended when gti lies on the
		// far side of uti in the period's direction and is not a relative time.
		if (this.bounding.equalsIgnoreCase("single_bound")) {
			if (anchor_dir.equalsIgnoreCase("STARTING")) {
				// STARTING from a date after uti with no relative subtype: only the lower bound is
				// known, so the upper bound is cleared and quant marked "infinite".
				if ((gti.getcalendar()).after(uti.getcalendar()) && !((gti).getsubtype().equalsIgnoreCase("relative_time"))) {
					setquant("infinite");
					boundary1 = (GregorianCalendar) gti.getcalendar().clone();
					boundary2 = null;
				}
				else if ((gti.getcalendar()).after(uti.getcalendar()) && (gti).getsubtype().equalsIgnoreCase("relative_time")) {
					if (gti.getmis_gran().equalsIgnoreCase("year")) {
						boundary1 = (GregorianCalendar) gti.getcalendar().clone();
						boundary1.add(Calendar.YEAR, -1);
						boundary2 = (GregorianCalendar) uti.getcalendar().clone();
					}
					else if (gti.getmis_gran().equalsIgnoreCase("week")) {
						boundary1 = (GregorianCalendar) gti.getcalendar().clone();
						boundary1.add(Calendar.WEEK_OF_MONTH, -1);
						boundary2 = (GregorianCalendar) uti.getcalendar().clone();
					}
					else {
						boundary1 = (GregorianCalendar) gti.getcalendar().clone();
						boundary2 = (GregorianCalendar) uti.getcalendar().clone();
					}
					
					// decade stands alone, so when it matches the chain below finds no other
					// branch; elapsed years are integer-divided by ten, e.g. 25 years gives "2".
					if (this.getgran().equalsIgnoreCase("decade"))
						setquant(String.valueOf((DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR))/10));
					if (this.getgran().equalsIgnoreCase("year"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR)));
					else if (this.getgran().equalsIgnoreCase("month"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.MONTH)));
					else if (this.getgran().equalsIgnoreCase("week"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.WEEK_OF_YEAR)));
					else if (this.getgran().equalsIgnoreCase("day"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.DATE)));
					else if (this.getgran().equalsIgnoreCase("hour"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.HOUR)));
				}
				else {
					// gti is not after uti, so it is taken as the start and uti as the end.
					boundary1 = (GregorianCalendar) gti.getcalendar().clone();
					boundary2 = (GregorianCalendar) uti.getcalendar().clone();
					if (this.getgran().equalsIgnoreCase("decade"))
						setquant(String.valueOf(((DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR))/10)));	
					if (this.getgran().equalsIgnoreCase("year"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR)));

					else if (this.getgran().equalsIgnoreCase("month"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.MONTH)));

					else if (this.getgran().equalsIgnoreCase("week"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.WEEK_OF_YEAR)));
					else if (this.getgran().equalsIgnoreCase("day"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.DATE)));
					else if (this.getgran().equalsIgnoreCase("hour"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.HOUR)));
				}
			}
			else if (anchor_dir.equalsIgnoreCase("ENDING")) {
				// ENDING at a date before uti with no relative subtype: only the upper bound is
				// known, so the lower bound is cleared and quant marked "infinite".
				if ((gti.getcalendar()).before(uti.getcalendar())  && !(gti).getsubtype().equalsIgnoreCase("relative_time")) {
					setquant("infinite");
					boundary2 = (GregorianCalendar) gti.getcalendar().clone();
					boundary1 = null;
				}
				else {
					// Otherwise uti is the start and gti the end, the reverse order of the
					// STARTING case.
					boundary1 = (GregorianCalendar) uti.getcalendar().clone();
					boundary2 = (GregorianCalendar) gti.getcalendar().clone();
					if (this.getgran().equalsIgnoreCase("decade"))
						setquant(String.valueOf((DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR))/10));
					if (this.getgran().equalsIgnoreCase("year"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR)));
					else if (this.getgran().equalsIgnoreCase("month"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.MONTH)));
					else if (this.getgran().equalsIgnoreCase("week"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.WEEK_OF_YEAR)));
					else if (this.getgran().equalsIgnoreCase("day"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.DATE)));
					else if (this.getgran().equalsIgnoreCase("hour"))
						setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.HOUR)));
				}
			}
		} else if (bounding.equalsIgnoreCase("double_bound")) {
			if (this.getgran().equalsIgnoreCase("decade")) {
				boundary1 = (GregorianCalendar) gti.getcalendar().clone();
				boundary1.add(Calendar.YEAR, -5);
				boundary2 = (GregorianCalendar) gti.getcalendar().clone();
				boundary2.add(Calendar.YEAR, 5);
				setquant("1");			
			}
			else if (this.getgran().equalsIgnoreCase("year")) {
				boundary1 = (GregorianCalendar) gti.getcalendar().clone();
				boundary2 = (GregorianCalendar) gti.getcalendar().clone();
				// Month is set before day so that the day's actual maximum is taken for the last
				// month of the year.
				boundary1.set(Calendar.MONTH,boundary1.getActualMinimum(Calendar.MONTH));
				boundary2.set(Calendar.MONTH,boundary2.getActualMaximum(Calendar.MONTH));
				boundary1.set(Calendar.DATE,boundary1.getActualMinimum(Calendar.DATE));
				boundary2.set(Calendar.DATE,boundary2.getActualMaximum(Calendar.DATE));
				boundary1.set(Calendar.HOUR,boundary1.getActualMinimum(Calendar.HOUR));
				boundary2.set(Calendar.HOUR,boundary2.getActualMaximum(Calendar.HOUR));
				boundary1.set(Calendar.MINUTE,boundary1.getActualMinimum(Calendar.MINUTE));
				boundary2.set(Calendar.MINUTE,boundary2.getActualMaximum(Calendar.MINUTE));
				boundary1.set(Calendar.SECOND,boundary1.getActualMinimum(Calendar.SECOND));
				boundary2.set(Calendar.SECOND,boundary2.getActualMaximum(Calendar.SECOND));				
			}
			else if (this.getgran().equalsIgnoreCase("month")) {
				boundary1 = (GregorianCalendar) gti.getcalendar().clone();
				boundary2 = (GregorianCalendar) gti.getcalendar().clone();
				boundary1.set(Calendar.DATE,boundary1.getActualMinimum(Calendar.DATE));
				boundary2.set(Calendar.DATE,boundary2.getActualMaximum(Calendar.DATE));
				boundary1.set(Calendar.HOUR,boundary1.getActualMinimum(Calendar.HOUR));
				boundary2.set(Calendar.HOUR,boundary2.getActualMaximum(Calendar.HOUR));
				boundary1.set(Calendar.MINUTE,boundary1.getActualMinimum(Calendar.MINUTE));
				boundary2.set(Calendar.MINUTE,boundary2.getActualMaximum(Calendar.MINUTE));
				boundary1.set(Calendar.SECOND,boundary1.getActualMinimum(Calendar.SECOND));
				boundary2.set(Calendar.SECOND,boundary2.getActualMaximum(Calendar.SECOND));				
			}
			else if (this.getgran().equalsIgnoreCase("day")) {
				boundary1 = (GregorianCalendar) gti.getcalendar().clone();
				boundary1.add(Calendar.DATE, -1);
				boundary2 = (GregorianCalendar) gti.getcalendar().clone();
				boundary2.add(Calendar.DATE, 1);
				setquant("1");				
			}
			// Runs after every branch above, so for a double-bound period quant ends as "3" when
			// gti's gran is a season and as "1" in all other cases.
			setquant((gti.getgran().equalsIgnoreCase("season") ? "3" : "1"));		
		}
		this.setTimeMLtype("DURATION");
		this.setTimex2Value();
		this.setTimex3Value();
		this.setemmValue();
	}
	
	/**
	 * Measures the span from gti1 to gti2 in gti1's granularity; when specifier is 2, gti1 takes
	 * its year from gti2 before the comparison.
	 */
	public void setPeriodItemTwoAnchors(GenericTimexItem gti1, GenericTimexItem gti2,int specifier) {
			boundary1 = gti1.getcalendar();
			boundary2 = gti2.getcalendar();
			if (specifier==2) boundary1.set(Calendar.YEAR, boundary2.get(Calendar.YEAR));
			this.gran = gti1.getgran();
			// An end that falls before the start is moved into the next year; e.g. November 2010
			// to February 2010 becomes November 2010 to February 2011.
			if (boundary2.before(boundary1)) boundary2.add(Calendar.YEAR, 1);
			// quant is the distance DateUtil.elapsed returns in the matching unit; an hour gran
			// leaves quant unchanged here.
			if (this.getgran().equalsIgnoreCase("decade"))
				setquant(String.valueOf((DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR))/10));
			if (this.getgran().equalsIgnoreCase("year"))
				setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR)));
			else if (this.getgran().equalsIgnoreCase("month"))
				setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.MONTH)));
			else if (this.getgran().equalsIgnoreCase("week"))
				setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.WEEK_OF_YEAR)));
			else if (this.getgran().equalsIgnoreCase("day"))
				setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.DATE)));
			this.setTimeMLtype("DURATION");
			this.setTimex2Value();
			this.setTimex3Value();
			this.setemmValue();
	}
	
	/**
	 * Builds a range whose end is gti and whose start is a copy of gti with the field of gti's
	 * granularity replaced by the number from the left bound.
	 */
	public void setPeriodItemRange(Left_Bound lb, GenericTimexItem gti) {
		boundary2 = (GregorianCalendar) gti.getcalendar().clone();
		GregorianCalendar temp_calendar = (GregorianCalendar) gti.getcalendar().clone();
		if (gti.getgran().equalsIgnoreCase("year")){
			temp_calendar.set(Calendar.YEAR, (Integer.parseInt(lb.getvalue())));
		}
		else if (gti.getgran().equalsIgnoreCase("month")) {
			// Calendar.MONTH counts from zero, so the parsed number is used as that zero-based
			// month index.
			temp_calendar.set(Calendar.MONTH, (Integer.parseInt(lb.getvalue())));
		}
				
		else if (gti.getgran().equalsIgnoreCase("day")) {
			temp_calendar.set(Calendar.DAY_OF_MONTH, (Integer.parseInt(lb.getvalue())));
		}
		else if (gti.getgran().equalsIgnoreCase("hour"))
			temp_calendar.set(Calendar.HOUR, (Integer.parseInt(lb.getvalue())));
		// Cloned so later changes to temp_calendar cannot move boundary1.
		boundary1 = (GregorianCalendar) temp_calendar.clone();
		
		
		// quant is taken from gti's gran directly, since this.gran is only assigned further down.
		if (gti.getgran().equalsIgnoreCase("decade"))
			setquant(String.valueOf((DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR))/10));
		if (gti.getgran().equalsIgnoreCase("year"))
			setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR)));
		else if (gti.getgran().equalsIgnoreCase("month"))
			setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.MONTH)));
		else if (gti.getgran().equalsIgnoreCase("week"))
			setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.WEEK_OF_YEAR)));
		else if (gti.getgran().equalsIgnoreCase("day"))
			setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.DATE)));
		// gran must be in place before the value builders below read it.
		this.gran = gti.getgran();
		this.setTimeMLtype("DURATION");
		this.setTimex2Value();
		this.setTimex3Value();
		this.setemmValue();
	}
	
	/**
	 * Derives a DURING period from two items: text position and match come from gti1 alone, the
	 * boundaries are copies of both calendars, and quant is their distance in gti1's granularity.
	 */
	public PeriodItem(GenericTimexItem gti1, GenericTimexItem gti2,String text,HashMap<String,Integer> attrIndexMap) {
		this.setPosFrom(gti1.getPosFrom());
		this.setPosTo(gti1.getPosTo());
		this.setMatch(gti1.getMatch());
		this.settype("period");
		this.setsubtype("period");
		this.setTimeMLtype("DURATION");
		this.gran = gti1.getgran();
		this.anchor_dir = "DURING";
		this.bounding = "double_bound";
		this.ref_type = "NONE";
		boundary1 = (GregorianCalendar) gti1.getcalendar().clone();
		boundary2 = (GregorianCalendar) gti2.getcalendar().clone();
		
		
		// decade divides elapsed years by ten, e.g. 1990 to 2010 gives "2".
		if (gti1.getgran().equalsIgnoreCase("decade")) 
			this.setquant(String.valueOf((DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR))/10));
		if (gti1.getgran().equalsIgnoreCase("year"))
			setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.YEAR)));
		else if (gti1.getgran().equalsIgnoreCase("month"))
			setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.MONTH)));
		else if (gti1.getgran().equalsIgnoreCase("week"))
			setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.WEEK_OF_YEAR)));
		else if (gti1.getgran().equalsIgnoreCase("day"))
			setquant(String.valueOf(DateUtil.elapsed(boundary1, boundary2, Calendar.DATE)));
		this.setTimeMLtype("DURATION");
		this.setTimex2Value();
		this.setTimex3Value();
		this.setemmValue();
	}
	
	/**
	 * Set the value of the time expression according to TIMEX3 format
	 */
	private void setTimex3Value (){
		// A null quant is written as X, e.g. "PXDE"; a quant of "3" with gran decade gives "P3DE".
		if (this.gran.equalsIgnoreCase("decade")){
			timex3value = new StringBuilder("P").append((this.getquant() != null ? this.getquant() : "X")).append("DE").toString(); 
		}
		else if (this.gran.equalsIgnoreCase("year")) { 
			timex3value = new StringBuilder("P").append((this.getquant() != null ? this.getquant() : "X")).append("Y").toString(); 	
		} 
		else if (this.gran.equalsIgnoreCase("month")) { 
			// Only a plain number is used here; empty, "-", "infinite" or null give "PXM", and
			// exactly twelve months is written as "P1Y".
			if (this.getquant() != null && !this.getquant().equals("") && !this.getquant().equals("-") && !this.getquant().equals("infinite")) {
				if (Integer.parseInt(this.getquant()) == 12) timex3value = "P1Y";
				else timex3value = new StringBuilder("P").append(this.getquant()).append("M").toString(); 
			}
			else timex3value = "PXM";
		} 
		else if (this.gran.equalsIgnoreCase("week")) { 
			if (this.getquant() != null && !this.getquant().equals("") && !this.getquant().equals("-") && !this.getquant().equals("infinite"))
				timex3value = new StringBuilder("P").append(this.getquant()).append("W").toString(); 
			else timex3value = "PXW";
		} 
		else if (this.gran.equalsIgnoreCase("day")) {
			timex3value = new StringBuilder("P").append((this.getquant() != null ? this.getquant() : "X")).append("D").toString(); 
		} 
		else if (this.gran.equalsIgnoreCase("hour")) {
			// Hours use the time designator "PT", e.g. quant "5" gives "PT5H", while exactly 24
			// hours is written as "P1D"; a gran with no branch here leaves timex3value unchanged.
			if (this.getquant() != null && !this.getquant().equals("") && !this.getquant().equals("-") && !this.getquant().equals("infinite")) {
				if (Integer.parseInt(this.getquant()) == 24) timex3value = "P1D";
				else timex3value = new StringBuilder("PT").append(this.getquant()).append("H").toString(); 
			}
			else timex3value = "PTXH";
		}
 			
	}
	
	/**
	 * Set the value of the time expression according to EMM format
	 */
	private void setemmValue(){
		// Same rules as setTimex3Value, plus a minute branch; a gran with no branch leaves
		// emmValue unchanged.
		if (this.gran.equalsIgnoreCase("decade")){
			emmValue = new StringBuilder("P").append((this.getquant() != null ? this.getquant() : "X")).append("DE").toString(); 
		}
		else if (this.gran.equalsIgnoreCase("year")) { 
			emmValue = new StringBuilder("P").append((this.getquant() != null ? this.getquant() : "X")).append("Y").toString(); 	
		} 
		else if (this.gran.equalsIgnoreCase("month")) { 
			if (this.getquant() != null && !this.getquant().equalsIgnoreCase("") && !this.getquant().equalsIgnoreCase("-") && !this.getquant().equalsIgnoreCase("infinite")) {
				if (Integer.parseInt(this.getquant()) == 12) emmValue = "P1Y";
				else emmValue = new StringBuilder("P").append(this.getquant()).append("M").toString(); 
			}
			else emmValue = "PXM";
		} 
		else if (this.gran.equalsIgnoreCase("week")) { 
			if (this.getquant() != null && !this.getquant().equalsIgnoreCase("") && !this.getquant().equalsIgnoreCase("-") && !this.getquant().equalsIgnoreCase("infinite"))
				emmValue = new StringBuilder("P").append(this.getquant()).append("W").toString(); 
			else emmValue = "PXW";
		} 
		else if (this.gran.equalsIgnoreCase("day")) {
			emmValue = new StringBuilder("P").append((this.getquant() != null ? this.getquant() : "X")).append("D").toString(); 
		} 
		else if (this.gran.equalsIgnoreCase("hour")) {
			if (this.getquant() != null && !this.getquant().equalsIgnoreCase("") && !this.getquant().equalsIgnoreCase("-") && !this.getquant().equalsIgnoreCase("infinite")) {
				if (Integer.parseInt(this.getquant()) == 24) emmValue = "P1D";
				else emmValue = new StringBuilder("PT").append(this.getquant()).append("H").toString(); 
			}
			else emmValue = "PTXH";
		}
		else if (this.gran.equalsIgnoreCase("minute")) {
			// Minutes use a lower-case "m" to keep them apart from the month designator, e.g.
			// quant "15" gives "PT15m", and exactly 60 minutes is written as "PT1H".
			if (this.getquant() != null && !this.getquant().equalsIgnoreCase("") && !this.getquant().equalsIgnoreCase("-") && !this.getquant().equalsIgnoreCase("infinite")) {
				if (Integer.parseInt(this.getquant()) == 60) emmValue = "PT1H";
				else emmValue = new StringBuilder("PT").append(this.getquant()).append("m").toString(); 
			}
			else emmValue = "PTXm";
		}
	}
	
	
	
	/**
	 * Set the value of the time expression according to TIMEX2 format
	 */
	@Override
	public void setTimex2Value (){
		// Plain concatenation of "P", quant and a unit letter with no guard on quant, and hours
		// carry no "T", e.g. quant "3" with gran hour gives "P3H".
		if (this.gran.equalsIgnoreCase("decade")) 
			value = new StringBuilder("P").append(this.getquant()).append("DE").toString();
		else if (this.gran.equalsIgnoreCase("year")) 
			value = new StringBuilder("P").append(this.getquant()).append("Y").toString();
		else if (this.gran.equalsIgnoreCase("month")) 
			value = new StringBuilder("P").append(this.getquant()).append("M").toString();
		else if (this.gran.equalsIgnoreCase("week")) 
			value = new StringBuilder("P").append(this.getquant()).append("W").toString();
		else if (this.gran.equalsIgnoreCase("day")) 
			value = new StringBuilder("P").append(this.getquant()).append("D").toString();
		else if (this.gran.equalsIgnoreCase("hour")) 
			value = new StringBuilder("P").append(this.getquant()).append("H").toString();
	}
		

	public String getanchor_dir(){
		return this.anchor_dir;
	}
	
	public String getanchor_val(){
		return this.anchor_val;
	}
	
	public String getbounding(){
		return this.bounding;
	}
	
	public String getquant(){
		return this.quant;
	}

	
	public void setanchor_dir(String anchor_dir){
		this.anchor_dir = anchor_dir;
	}
	
	
	public void setanchor_val(){
		// Requires anchor_timex to be set first; the setPeriodItem methods assign it immediately
		// before calling this.
		this.anchor_val = anchor_timex.getTimex2Value();
	}
	
	public void setbounding(String bounding){
		this.bounding = bounding;
	}
	
	public void setquant(String quant){
		this.quant = quant;
	}
	/**
	 * Set the slots of the time expression object in format requested by FRONTEX
	 */
	@Override
	public void setFrontexSlots() {
		// A fresh representation each time, so when neither boundary is set all slots keep their
		// defaults.
		frontex_slots = new FrontexRepresentation();
		// With both boundaries set, slots are filled only for decade, year, month and day; other
		// grans leave them at their defaults.
		if (boundary1 != null && boundary2 != null) {
			if (gran.equalsIgnoreCase("decade")) {
				SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
				// A decade is written as the first three digits of the four-digit year, e.g. 1990
				// gives "199".
				frontex_slots.Start_Year = yearDateFormat.format(boundary1.getTime()).substring(0, 3);
				frontex_slots.Start_Month = "-";
				frontex_slots.Start_Day = "-";		
				frontex_slots.End_Year = yearDateFormat.format(boundary2.getTime()).substring(0, 3);
				frontex_slots.End_Day = "-";
				frontex_slots.End_Month = "-";				
			}
			else if (gran.equalsIgnoreCase("year")) {
				// The null test on a newly boxed Integer is always true, so these slots always
				// receive the number.
				frontex_slots.Start_Year = (new Integer(boundary1.get(Calendar.YEAR)) != null ? String.valueOf(boundary1.get(Calendar.YEAR)) : "-");
				frontex_slots.Start_Month = "-";
				frontex_slots.Start_Day = "-";		
				frontex_slots.End_Year = (new Integer(boundary2.get(Calendar.YEAR)) != null ? String.valueOf(boundary2.get(Calendar.YEAR)) : "-");
				frontex_slots.End_Day = "-";
				frontex_slots.End_Month = "-";		
			}
			else if (gran.equalsIgnoreCase("month")) {
				frontex_slots.Start_Year = (new Integer(boundary1.get(Calendar.YEAR)) != null ? String.valueOf(boundary1.get(Calendar.YEAR)) : "-");
				// Calendar months count from zero, hence the +1, e.g. January is stored as "1".
				frontex_slots.Start_Month = (new Integer(boundary1.get(Calendar.MONTH)) != null ? String.valueOf(boundary1.get(Calendar.MONTH)+1) : "-");
				frontex_slots.Start_Day = "-";		
				frontex_slots.End_Year = (new Integer(boundary2.get(Calendar.YEAR)) != null ? String.valueOf(boundary2.get(Calendar.YEAR)) : "-");
				frontex_slots.End_Month = (new Integer(boundary2.get(Calendar.MONTH)) != null ? String.valueOf(boundary2.get(Calendar.MONTH)+1) : "-");
				frontex_slots.End_Day = "-";		
			}
			else if (gran.equalsIgnoreCase("day")) {
				frontex_slots.Start_Year = (new Integer(boundary1.get(Calendar.YEAR)) != null ? String.valueOf(boundary1.get(Calendar.YEAR)) : "-");
				frontex_slots.Start_Month = (new Integer(boundary1.get(Calendar.MONTH)) != null ? String.valueOf(boundary1.get(Calendar.MONTH)+1) : "-");
				frontex_slots.Start_Day = (new Integer(boundary1.get(Calendar.DAY_OF_MONTH)) != null ? String.valueOf(boundary1.get(Calendar.DAY_OF_MONTH)) : "-");		
				frontex_slots.End_Year = (new Integer(boundary2.get(Calendar.YEAR)) != null ? String.valueOf(boundary2.get(Calendar.YEAR)) : "-");
				frontex_slots.End_Month = (new Integer(boundary2.get(Calendar.MONTH)) != null ? String.valueOf(boundary2.get(Calendar.MONTH)+1) : "-");
				frontex_slots.End_Day = (new Integer(boundary2.get(Calendar.DAY_OF_MONTH)) != null ? String.valueOf(boundary2.get(Calendar.DAY_OF_MONTH)) : "-");
			}
		}
		else if (boundary1 != null) {
			// Only the lower boundary exists, as set for an open STARTING period, so the end slots
			// are marked "unbound".
			frontex_slots.Start_Day = (new Integer(boundary1.get(Calendar.DAY_OF_MONTH)) != null ? String.valueOf(boundary1.get(Calendar.DAY_OF_MONTH)) : "-");		
			frontex_slots.Start_Month = (new Integer(boundary1.get(Calendar.MONTH)) != null ? String.valueOf(boundary1.get(Calendar.MONTH)+1) : "-");
			frontex_slots.Start_Year = (new Integer(boundary1.get(Calendar.YEAR)) != null ? String.valueOf(boundary1.get(Calendar.YEAR)) : "-");
			frontex_slots.End_Day = "unbound";
			frontex_slots.End_Month = "unbound";
			frontex_slots.End_Year = "unbound";		
		}
		else if (boundary2 != null) {
			// Only the upper boundary exists, as set for an open ENDING period, so the start slots
			// are marked "unbound".
			frontex_slots.Start_Day = "unbound";		
			frontex_slots.Start_Month = "unbound";
			frontex_slots.Start_Year = "unbound";
			frontex_slots.End_Day = (new Integer(boundary2.get(Calendar.DAY_OF_MONTH)) != null ? String.valueOf(boundary2.get(Calendar.DAY_OF_MONTH)) : "-");
			frontex_slots.End_Month = (new Integer(boundary2.get(Calendar.MONTH)) != null ? String.valueOf(boundary2.get(Calendar.MONTH)+1) : "-");
			frontex_slots.End_Year = (new Integer(boundary2.get(Calendar.YEAR)) != null ? String.valueOf(boundary2.get(Calendar.YEAR)) : "-");
		}
		
	}
	
	
	/**
	 * Get the value of the time expression according to EMM format
	 * @return String (value)
	 */
	@Override
	public String getemmValue() {
		// Holds what setemmValue last computed, or null if no setPeriodItem method or two-item
		// constructor has run yet.
		return this.emmValue;
		
	}

	
}
