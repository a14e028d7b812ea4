/*
 * Checks whether three date fields make a valid date under one of several field orders and, if so,
 * rewrites them as year-month-day joined by hyphens; otherwise it returns an empty string. The
 * length of the first or third field picks the branch, then SimpleDateFormat patterns are tried in
 * a fixed order and the first that parses wins.
 */
package it.jrc.lt.regexpfs.funop;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class VerifyDate extends FunctionalOperator 
{
	private static final Logger log = Logger.getLogger( VerifyDate.class );
	
	public VerifyDate()
	{
		
	}
	
	// at this stage, can be false positives (e.g. 121202 is ambiguous) !!!!!
	public String computeValue(String args[]) 
	{
		// Expects at least three non-null fields; nothing checks the count before they are indexed
		// here.
		log.debug( new String( args[0] + "-" + args[1] + "-" + args[2] ) );

		String retVal = "";

		SimpleDateFormat sdf = null;
			
		try
		{
			// In this branch the format keeps its default leniency, and parse(String) throws
			// ParseException on failure; the exception is caught below, so the result stays empty.
			if ( args[0].length() == 4 ) // year-month-day
			{
				log.debug( "yyyyMMdd");
				sdf = new SimpleDateFormat( "yyyyMMdd" );

				if ( sdf.parse( args[0] + args[1] + args[2] ) != null )
				{
					// The result copies the fields as given rather than reformatting them.
					retVal = new String( args[0] + "-" + args[1] + "-" + args[2] );
				}
			}
			else if ( args[2].length() == 4 ) // day-month-year / month-day-year
			{
				log.debug( "ddMMyyyy or MMddyyyy");

				// parse with a ParsePosition returns null instead of throwing, which lets the
				// month-first pattern be tried next; day-first comes first, so "05 06 2012" yields
				// "2012-06-05".
				sdf = new SimpleDateFormat( "dd MM yyyy" );
				sdf.setLenient( false );
			
				if ( sdf.parse( args[0] + " " + args[1] + " " + args[2], new ParsePosition( 0 ) ) != null )
				{
					retVal = new String( args[2] + "-" + args[1] + "-" + args[0] );				
				}
				else 
				{
					sdf = new SimpleDateFormat( "MM dd yyyy" );
					sdf.setLenient( false );
			
					if ( sdf.parse( args[0] + " " + args[1] + " " + args[2], new ParsePosition( 0 ) ) != null )
					{
						retVal = new String( args[2] + "-" + args[0] + "-" + args[1] );						
					}			
				}
			}
			else // two-digit year, last or first
			{
				log.debug( "ddMMyy, MMddyy or yyMMdd");

				sdf = new SimpleDateFormat( "dd MM yy" );
				sdf.setLenient( false );
			
				if ( sdf.parse( args[0] + " " + args[1] + " " + args[2], new ParsePosition( 0 ) ) != null )
				{
					// Two-digit years below 40 map to the 2000s and others to the 1900s, e.g. "31
					// 12 99" yields "1999-12-31".
					String yPrefix = ( Integer.parseInt( args[2] ) < 40 ) ? "20" : "19";
					retVal = new String( yPrefix + args[2] + "-" + args[1] + "-" + args[0] );	
				}
				else 
				{
					sdf = new SimpleDateFormat( "MM dd yy" );
					sdf.setLenient( false );
			
					if ( sdf.parse( args[0] + " " + args[1] + " " + args[2], new ParsePosition( 0 ) ) != null )
					{
						String yPrefix = ( Integer.parseInt( args[2] ) < 40 ) ? "20" : "19";
						retVal = new String( yPrefix + args[2] + "-" + args[0] + "-" + args[1] );						
					}			
					else
					{
						// Year-first is tried only after both day-first and month-first have
						// failed.
						sdf = new SimpleDateFormat( "yy MM dd" );
						sdf.setLenient( false );
			
						if ( sdf.parse( args[0] + " " + args[1] + " " + args[2], new ParsePosition( 0 ) ) != null )
						{
							String yPrefix = ( Integer.parseInt( args[0] ) < 40 ) ? "20" : "19";
							retVal = new String( yPrefix + args[0] + "-" + args[1] + "-" + args[2] );						
						}			
					}
				}	
			}
		} 
		catch (ParseException ex) 
		{
			log.error( ex.getMessage() );
		}
			
		log.debug( retVal );
			
		return retVal;
	}
	
	public String getName()
	{
		return "VerifyDate";
	}

}
