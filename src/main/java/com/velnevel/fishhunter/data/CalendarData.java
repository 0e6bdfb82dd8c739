/*
 * Plain record of one calendar day with its moon phase text, moon rise and set times and a
 * best-fishing-day flag.
 */
package com.velnevel.fishhunter.data;

public class CalendarData {
	
	public int day;
	public int month;
	public int year;
	
	public String moonCycle;

	public int moonRiseHour;
	public int moonRiseMinute;
	public int moonSetHour;
	public int moonSetMinute;
	
	public boolean isBestFishingDay;

}
