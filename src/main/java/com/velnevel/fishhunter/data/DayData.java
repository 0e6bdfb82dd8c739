/*
 * Pairs a day label string with a flag that marks it as a good fishing day.
 */
package com.velnevel.fishhunter.data;

public class DayData {
    public String dayNumber = "";
    public boolean goodFishingDay = false;
    
    public DayData(String theDayNumber, boolean theGoodFishingDay){
        dayNumber = theDayNumber;
        goodFishingDay = theGoodFishingDay;
    }
}
