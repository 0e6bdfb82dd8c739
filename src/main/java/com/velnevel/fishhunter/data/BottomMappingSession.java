/*
 * Serializable record of one session: a directory name, start and stop times, a depth range, a
 * distance in meters, a location, a deletion flag, and left, centre and right lists of both files
 * and strings. toString summarises these fields in one line of text.
 */
package com.velnevel.fishhunter.data;

import com.velnevel.fishhunter.utils.CommonFunctions;
import com.velnevel.fishhunter.utils.NewCommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class BottomMappingSession implements Serializable
{

	/**
	 * A fixed value, so serialized copies stay readable as long as any field changes remain
	 * compatible.
	 */
	private static final long serialVersionUID = 1001004L;

	public String sessionDirectoryName;
	
	public Date startTime;
	public Date stopTime;
	
	public float minDepth; 
	public float maxDepth;
	public float distanceInMeters;
	
	/**
	 * Marked transient, so it is not serialized and is null after deserialization; toString then
	 * prints nothing after "location:".
	 */
	public transient LatLng location;
	public boolean toBeDeleted;
	
	public ArrayList<File> leftRsdFileList;
	public ArrayList<File> centreRsdFileList;
	public ArrayList<File> rightRsdFileList;
	
	
	public ArrayList<String> leftRsdList;
	public ArrayList<String> centreRsdList;
	public ArrayList<String> rightRsdList;
	
	
	@Override
	public String toString() {
		String output = "";

		// When the directory-name check fails, the result stays the empty string.
		if (CommonFunctions.checkForNonEmptyAndNonNullString(this.sessionDirectoryName) == true) {
			
			if (this.location != null)
				output = "lat " + this.location.latitude + ", lon " + this.location.longitude;
			
			// File counts are added only when all three file lists are non-null; the string lists
			// are never printed.
			if (this.leftRsdFileList != null && this.centreRsdFileList != null && this.rightRsdFileList != null) {
				output = "session: " + this.sessionDirectoryName + " distance: " + this.distanceInMeters+ " startTime: " + NewCommonFunctions.getDateTimeStringFromDate(this.startTime) 
				+ " location: " + output + " minDepth: " + this.minDepth + " maxDepth: " + this.maxDepth
				+ " leftRsdFileList: " + this.leftRsdFileList.size()+ " centreRsdFileList: " + this.centreRsdFileList.size()+ " rightRsdFileList: " + this.rightRsdFileList.size();
			}
			else
				output = "session: " + this.sessionDirectoryName + " distance: " + this.distanceInMeters+ " startTime: " + NewCommonFunctions.getDateTimeStringFromDate(this.startTime) 
				+ " location: " + output + " minDepth: " + this.minDepth + " maxDepth: " + this.maxDepth;
		}
				

		
		return output;
	}
	
	
}
