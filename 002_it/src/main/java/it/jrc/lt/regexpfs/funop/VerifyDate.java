/*
 * Checks that three date parts form a real date and returns it rearranged as year-month-day with
 * hyphens, or "" when no layout tried matches. The layout depends on which part has four
 * characters. If the first does, it is read as year-month-day; if the last does, day-month-year is
 * tried, then month-day-year. Otherwise two-digit years are tried as day-month-year,
 * month-day-year and year-month-day, in that order.
 */
package it.jrc.lt.regexpfs.funop;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class VerifyDate extends FunctionalOperator {
	private static final Logger log = Logger.getLogger(VerifyDate.class);

	@Override
	public String computeValue(String[] args) {
		log.debug(new String(args[0] + "-" + args[1] + "-" + args[2]));
		SimpleDateFormat sdf = null;
		String retVal="";
		try {
			if (args[0].length() == 4) {	// yyyyMMdd
				log.debug("yyyyMMdd");
				sdf = new SimpleDateFormat("yyyyMMdd");
				// This parse uses no ParsePosition, so unparseable input throws ParseException,
				// which is caught below and leaves the result empty.
				if(sdf.parse(new String(args[0] + args[1] + args[2]))!=null){
					retVal= new String(args[0] + "-" + args[1] + "-" + args[2]);
				}   
			} else if (args[2].length() == 4) {	// ddMMyyyy or MMddyyyy
				log.debug("ddMMyyyy or MMddyyyy");
				sdf = new SimpleDateFormat("dd MM yyyy");
				// A strict parse with a ParsePosition returns null instead of throwing, which lets
				// the month-first layout be tried next; e.g. "05 13 2010" fails as day-month and
				// gives "2010-05-13".
				sdf.setLenient(false);
				if(sdf.parse(new String(args[0] + " " + args[1] + " " + args[2]), new ParsePosition(0))!=null){
					retVal= new String(args[2] + "-" + args[1] + "-" + args[0]);
				} else {	
					sdf = new SimpleDateFormat("MM dd yyyy");
					sdf.setLenient(false);
					if(sdf.parse(new String(args[0] + " " + args[1] + " " + args[2]), new ParsePosition(0))!=null){
						retVal= new String(args[2] + "-" + args[0] + "-" + args[1]);
					} 
				}
			} else	{	// ddMMyy, MMddyy or yyMMdd
				log.debug("ddMMyy, MMddyy or yyMMdd");
				String yPrefix = "19";
				sdf = new SimpleDateFormat("dd MM yy");
				sdf.setLenient(false);
				if(sdf.parse(new String(args[0] + " " + args[1] + " " + args[2]), new ParsePosition(0))!=null){
					// Two-digit years below 40 go to the 2000s and the rest to the 1900s; e.g. "03
					// 05 12" gives "2012-05-03" and "03 05 85" gives "1985-05-03".
					if (Integer.parseInt(args[2])<40)
						yPrefix = "20";
					retVal= new String(yPrefix + args[2] + "-" + args[1] + "-" + args[0]);
				} else {
					sdf = new SimpleDateFormat("MM dd yy");
					sdf.setLenient(false);
					if(sdf.parse(new String(args[0] + " " + args[1] + " " + args[2]), new ParsePosition(0))!=null){
						if (Integer.parseInt(args[2])<40)
							yPrefix = "20";
						retVal= new String(yPrefix + args[2] + "-" + args[0] + "-" + args[1]);
					} else {
						sdf = new SimpleDateFormat("yy MM dd");
						sdf.setLenient(false);
						if(sdf.parse(new String(args[0] + " " + args[1] + " " + args[2]), new ParsePosition(0))!=null){
							// The year is the first part here, so the century test reads args[0].
							if (Integer.parseInt(args[0])<40)
								yPrefix = "20";
							retVal= new String(yPrefix + args[0] + "-" + args[1] + "-" + args[2]);
						} 
					}
				}
			} 

		} catch (ParseException ex) {
			log.error(ex.getMessage());
		}
		log.debug(retVal);
		return retVal;
	}

	@Override
	public String getName() {
		return "VerifyDate";
	}
}
