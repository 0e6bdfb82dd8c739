/*
 * Public-field holder for catch-list filter settings: a master enable flag, per-criterion on
 * flags, date and time ranges, a location, weight and length values, a people type, and lists of
 * ids kept as strings.
 */
package com.velnevel.fishhunter.data;

import java.util.ArrayList;
import java.util.Date;

public class CatchSortInfo {

	public boolean isCatchFilterEnabled;

	public boolean isCatchSpeciesOn;
	public boolean isCatchBaitsOn;
	public boolean isCatchLocationOn;
	public boolean isCatchMonthOn;
	public boolean isCatchWeightOn;
	public boolean isCatchLengthOn;

	public Date startDate;
	public Date endDate;

	public Date startTime;
	public Date endTime;
	public float locationLat;
	public float locationLon;
	public String locationName;

	public float catchWeight;
	public float catchLength;

	public boolean catchesWithImagesOnly;// true - only catches with images
	public int peopleType;

	public ArrayList<String> discludedFollowing;

	public ArrayList<String> speciesIdXArray;
	public ArrayList<String> baitIdXArray;
	
}
