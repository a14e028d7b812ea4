/*
 * Holds the start and end year, month and day of a period as strings in public fields that are
 * written directly; the getters only read them back.
 */
package it.jrc.langtech.timex;

public class FrontexRepresentation {
	public String Start_Year;
	public String Start_Month;
	public String Start_Day;
	public String End_Year;
	public String End_Month;
	public String End_Day;
	
	public String getStart_Year() {
		return Start_Year;
	}
	public String getStart_Month() {
		return Start_Month;
	}
	public String getStart_Day() {
		return Start_Day;
	}
	public String getEnd_Year() {
		return End_Year;
	}
	public String getEnd_Month() {
		return End_Month;
	}
	public String getEnd_Day() {
		return End_Day;
	}
}
