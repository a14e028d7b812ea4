/*
 * Holds a day/month/year triple in which any part may be UNDEFINED_VAL (-1). Instances come only
 * from static factories, which validate the parts and fall back to the one shared undefinedDate,
 * whose isDefined returns false. Each string parser checks for an exact length, reads the numbers
 * at fixed character positions and hands them to createDate. toString and toSemEvalString write
 * the parts in opposite orders and fill undefined parts with X.
 */
package it.jrc.lt.core.document;

public class Date {
	
	
	private short day;
	private short month;
	private short year;
	public static short UNDEFINED_VAL=-1;
	private static String UNDEFINED_SYMBOL = "X";
	private static String SEPARATOR_SYMBOL = "/";
	
	private Date(){
		this.day=UNDEFINED_VAL;this.month=UNDEFINED_VAL; this.year= UNDEFINED_VAL;
	}
	
	/**
	 * Each part is range-checked on its own: day 1–31, month 1–12, year at least 0. A part equal
	 * to UNDEFINED_VAL skips its check, but a date with all three parts undefined is rejected.
	 */
	private static boolean isValidDate(short day, short month, short year){
		if (day!=UNDEFINED_VAL && (day <1 || day > 31)) 
			return false;
		if (month!=UNDEFINED_VAL && (month <1 || month > 12))  
			return false;
		if (year!=UNDEFINED_VAL && (year <0))  
			return false;
		if ((day==UNDEFINED_VAL) && (month==UNDEFINED_VAL)
				&& (year==UNDEFINED_VAL)) 
			return false;
		return true;
	}
	
	private Date(short day, short month, short year){
		this.day=day;this.month=month; this.year= year;
	}
	
	public static Date createDate(short day, short month, short year){
		// Invalid input returns the shared undefined instance, not null, so callers test
		// isDefined.
		if (isValidDate(day, month, year)) return new Date(day, month, year);
		else return undefinedDate;
	}
	
	public static Date createDate(Date date){
		return createDate(date.getDay(), date.getMonth(), date.getYear());
	}
	
	/**
	 * Example: "05/03/2021" reads characters 0–1 as 5, 3–4 as 3 and 6 onward as 2021. The
	 * characters at positions 2 and 5 are never inspected.
	 */
	public static Date createDateFromDDMMYYYY(String date){
		if (date == null) return undefinedDate;
		if (date.length() != 10) return undefinedDate;
		Short day = Short.valueOf(date.substring(0, 2));
		Short month = Short.valueOf(date.substring(3,5));
		Short year = Short.valueOf(date.substring(6));
		if (day!=null && month!=null && year!=null) 
			return createDate(day, month, year);
		else return undefinedDate;
	}
	
	public static Date createDateFromYYYYMMDD(String date){
		if (date == null) return undefinedDate;
		if (date.length() != 10) return undefinedDate;
		Short day = Short.valueOf(date.substring(8));
		Short month = Short.valueOf(date.substring(5,7));
		Short year = Short.valueOf(date.substring(0, 4));
		if (day!=null && month!=null && year!=null) 
			return createDate(day, month, year);
		else return undefinedDate;
	}
	
	/**
	 * Same as the dotted form but without separators, for example "05032021" gives 5, 3 and 2021.
	 */
	public static Date createDateFromDDMMYYYY_variant(String date){
		if (date == null) return undefinedDate;
		if (date.length() != 8) return undefinedDate;
		Short day = Short.valueOf(date.substring(0, 2));
		Short month = Short.valueOf(date.substring(2,4));
		Short year = Short.valueOf(date.substring(4,8));
		if (day!=null && month!=null && year!=null) 
			return createDate(day, month, year);
		else return undefinedDate;
	}
	
	public short getDay() {
		return day;
	}
	public short getMonth() {
		return month;
	}
	public short getYear() {
		return year;
	}
	
	@Override
	public String toString(){
		StringBuffer st = new StringBuffer();
		if (day != UNDEFINED_VAL) st.append(String.valueOf(day));
		else st.append(UNDEFINED_SYMBOL+UNDEFINED_SYMBOL);
		st.append(SEPARATOR_SYMBOL);
		if (month != UNDEFINED_VAL) st.append(String.valueOf(month));
		else st.append(UNDEFINED_SYMBOL+UNDEFINED_SYMBOL);
		st.append(SEPARATOR_SYMBOL);
		if (year != UNDEFINED_VAL) st.append(String.valueOf(year));
		else st.append(UNDEFINED_SYMBOL+UNDEFINED_SYMBOL+UNDEFINED_SYMBOL+UNDEFINED_SYMBOL);
		return st.toString();
	}
	
	/**
	 * Year-first order, for example "2021/3/5".
	 */
	public String toSemEvalString(){
		StringBuffer st = new StringBuffer();
		if (year != UNDEFINED_VAL) st.append(String.valueOf(year));
		else st.append(UNDEFINED_SYMBOL+UNDEFINED_SYMBOL+UNDEFINED_SYMBOL+UNDEFINED_SYMBOL);
		st.append(SEPARATOR_SYMBOL);
		if (month != UNDEFINED_VAL) st.append(String.valueOf(month));
		else st.append(UNDEFINED_SYMBOL+UNDEFINED_SYMBOL);
		st.append(SEPARATOR_SYMBOL);
		if (day != UNDEFINED_VAL) st.append(String.valueOf(day));
		else st.append(UNDEFINED_SYMBOL+UNDEFINED_SYMBOL);
		return st.toString();
	}
	
	public boolean isDefined(){
		return true;
	}

	/**
	 * A single shared sentinel built with the no-argument constructor, so all three parts are -1.
	 */
	private static final Date undefinedDate = new Date(){
		@Override
		public boolean isDefined(){return false;}

		public java.util.Date convertDate() {
			return null;
		}
	};
	
	public static Date getUndefinedDate(){
		return undefinedDate;
	}

}
