/*
 * Holds one user's profile, relationship flags, counters and login data as a mutable bean that
 * Gson can fill from JSON and Java serialization can persist. Fields with @SerializedName read the
 * JSON key named in the annotation, and the unannotated ones fall back to Gson's default of using
 * the field name itself. Gson builds instances through the implicit no-arg constructor, so the
 * field initializers run first and any key missing from the JSON keeps its default of "", 0, 0.0
 * or false. The profile bitmap is kept apart from all of this as a transient field filled through
 * setBitmap.
 */
package com.velnevel.fishhunter.data;

import android.graphics.Bitmap;

import com.velnevel.fishhunter.interfaces.BitmapSetter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable means every non-transient field is written by Java serialization, so any new field
 * must be serializable itself or be marked transient like the bitmap below.
 */
public class UserInfo implements BitmapSetter, Serializable{
	
	/**
	 * A fixed serialVersionUID lets streams written before a compatible field change still be
	 * read; changing it makes those old streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	

	

	

	/**
	 * The annotation value, not the Java field name, is the JSON key, so renaming a field here is
	 * safe but changing the string breaks matching with the JSON.
	 */
	@SerializedName("user_screen_name")
	private String userScreenName = "";
	@SerializedName("user_profile_image")
	private String userProfileImage = "";
	@SerializedName("is_private_account")
	private boolean isPrivateAccount = false; 
	@SerializedName("home_city")
	private String homeCity = "";
	@SerializedName("user_dob_timestamp")
	private double userDobTimestamp = 0.0;
	@SerializedName("user_gender")
	private String userGender = "";
	@SerializedName("user_type")
	private int userType = 0;
	@SerializedName("creation_timestamp")
	private double creationTimestamp = 0.0 ;
	@SerializedName("user_status_message")
	private String userStatusMessage = "";
	/**
	 * Latitude and longitude are floats, which keep about seven significant digits, so a value
	 * like 12.3456789 is held as roughly 12.345679.
	 */
	@SerializedName("user_last_location_lat")
	private float userLastLocationLat = 0.0f;
	@SerializedName("user_last_location_lon")
	private float userLastLocationLon = 0.0f;
	@SerializedName("user_last_location_timestamp")
	private double userLastLocationTimestamp = 0.0;
	/**
	 * These four keys are camelCase while the others use underscores; Gson matches keys exactly,
	 * so the case must agree with the JSON.
	 */
	@SerializedName("isUserFollowingMe")
	private boolean isUserFollowingMe = false;
	@SerializedName("isUserImFollowing")
	private boolean isUserImFollowing = false;
	@SerializedName("isUserBlockingMe")
	private boolean isUserBlockingMe = false;
	@SerializedName("isUserImBlocking")
	private boolean isUserImBlocking = false;
	@SerializedName("has_sonar")
	private boolean hasSonar = false;
	@SerializedName("number_of_public_catches")
	private int numberOfPublicCatches = 0;
	@SerializedName("number_of_private_catches")
	private int numberOfPrivateCatches = 0;
	@SerializedName("number_of_followers")
	private int numberOfFollowers = 0;
	@SerializedName("number_following")
	private int numberFollowing = 0;
	@SerializedName("user_profile_image_thumb")
	private String userProfileImageThumb = "";
	@SerializedName("number_of_private_pins")
	private int numberOfPrivatePins = 0;
	@SerializedName("number_of_public_pins")
	private int numberOfPublicPins = 0;

	
	/**
	 * The JSON key "id" lands in facebookID, which getFacebookID and setFacebookID expose.
	 */
	@SerializedName("id")
	private String 	facebookID = "";
	
	@SerializedName("email")
	private String email = "";
	
	/**
	 * "pk_user" is parsed as an int, so a JSON value that is not a number in int range makes
	 * Gson's parse fail instead of leaving the default 0.
	 */
	@SerializedName("pk_user")
	private int useridx = 0;
	
	
	/**
	 * With no annotation, Gson reads and writes these under their own field names, and Java
	 * serialization includes them too.
	 */
	private String sonarSerialNumber = "";
	/**
	 * userGenderIdx and UserGenderidx further down are two separate fields that differ only in
	 * letter case, each with its own getter and setter, so setting one leaves the other unchanged.
	 */
	private int userGenderIdx = 0;
	private String userSessionID = "";
	private String userDictionary = "";
	private int UserGenderidx= 0;
	private double userLastLoginTimestamp =0.0;
	
	
	/**
	 * Unlike the other strings this one has no initializer, so it stays null until set and
	 * toString prints it as "null".
	 */
	private String fbAccessToken;
	
	private String fbTokenExpiry = "";
	/**
	 * These two UI flags are not transient, so they travel through Gson and Java serialization
	 * along with the profile data; the following-checkbox flag starts as true.
	 */
	private boolean hasExpanded = false;
	private boolean isCheckBoxOnForFollowing = true;

	/**
	 * The getter's name differs from its setter's, but both work on isCheckBoxOnForFollowing.
	 */
	public boolean isCheckBoxOnForPeopleFollowing() {
		return isCheckBoxOnForFollowing;
	}

	public void setCheckBoxOnForFollowing(boolean isCheckBoxOnForFollowing) {
		this.isCheckBoxOnForFollowing = isCheckBoxOnForFollowing;
	}

	public boolean hasExpanded() {
		return hasExpanded;
	}

	public void setHasExpanded(boolean hasExpanded) {
		this.hasExpanded = hasExpanded;
	}
	
	
	/**
	 * Marked transient because Bitmap is not Serializable; Gson skips transient fields as well, so
	 * after either kind of deserialization this is null until setBitmap is called again.
	 */
	private transient Bitmap userProfileImageBitmap;
	
	
	public String getUserScreenName() {
		return userScreenName;
	}

	public void setUserScreenName(String userScreenName) {
		this.userScreenName = userScreenName;
	}

	public String getUserProfileImage() {
		return userProfileImage;
	}

	public void setUserProfileImage(String userProfileImage) {
		this.userProfileImage = userProfileImage;
	}

	public boolean getIsPrivateAccount() {
		return isPrivateAccount;
	}

	public void setIsPrivateAccount(boolean isPrivateAccount) {
		this.isPrivateAccount = isPrivateAccount;
	}

	public String getHomeCity() {
		return homeCity;
	}

	public void setHomeCity(String homeCity) {
		this.homeCity = homeCity;
	}

	public double getUserDobTimestamp() {
		return userDobTimestamp;
	}

	public void setUserDobTimestamp(double userDobTimestamp) {
		this.userDobTimestamp = userDobTimestamp;
	}

	public String getUserGender() {
		return userGender;
	}

	public void setUserGender(String userGender) {
		this.userGender = userGender;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public double getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(double creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getUserStatusMessage() {
		return userStatusMessage;
	}

	public void setUserStatusMessage(String userStatusMessage) {
		this.userStatusMessage = userStatusMessage;
	}

	public float getUserLastLocationLat() {
		return userLastLocationLat;
	}

	public void setUserLastLocationLat(float userLastLocationLat) {
		this.userLastLocationLat = userLastLocationLat;
	}

	public float getUserLastLocationLon() {
		return userLastLocationLon;
	}

	public void setUserLastLocationLon(float userLastLocationLon) {
		this.userLastLocationLon = userLastLocationLon;
	}

	public double getUserLastLocationTimestamp() {
		return userLastLocationTimestamp;
	}

	public void setUserLastLocationTimestamp(double userLastLocationTimestamp) {
		this.userLastLocationTimestamp = userLastLocationTimestamp;
	}

	public boolean isUserFollowingMe() {
		return isUserFollowingMe;
	}

	public void setUserFollowingMe(boolean isUserFollowingMe) {
		this.isUserFollowingMe = isUserFollowingMe;
	}

	public boolean isUserImFollowing() {
		return isUserImFollowing;
	}

	public void setUserImFollowing(boolean isUserImFollowing) {
		this.isUserImFollowing = isUserImFollowing;
	}

	public boolean isUserBlockingMe() {
		return isUserBlockingMe;
	}

	public void setUserBlockingMe(boolean isUserBlockingMe) {
		this.isUserBlockingMe = isUserBlockingMe;
	}

	public boolean isUserImBlocking() {
		return isUserImBlocking;
	}

	public void setUserImBlocking(boolean isUserImBlocking) {
		this.isUserImBlocking = isUserImBlocking;
	}

	public boolean getHasSonar() {
		return hasSonar;
	}

	public void setHasSonar(boolean hasSonar) {
		this.hasSonar = hasSonar;
	}

	public int getNumberOfPublicCatches() {
		return numberOfPublicCatches;
	}

	public void setNumberOfPublicCatches(int numberOfPublicCatches) {
		this.numberOfPublicCatches = numberOfPublicCatches;
	}

	public int getNumberOfPrivateCatches() {
		return numberOfPrivateCatches;
	}

	public void setNumberOfPrivateCatches(int numberOfPrivateCatches) {
		this.numberOfPrivateCatches = numberOfPrivateCatches;
	}

	public int getNumberOfFollowers() {
		return numberOfFollowers;
	}

	public void setNumberOfFollowers(int numberOfFollowers) {
		this.numberOfFollowers = numberOfFollowers;
	}

	/**
	 * Reads numberFollowing, which is filled from the JSON key "number_following".
	 */
	public int getNumberOfFollowings() {
		return numberFollowing;
	}

	public void setNumberOfFollowings(int numberFollowing) {
		this.numberFollowing = numberFollowing;
	}

	public String getUserProfileImageThumb() {
		return userProfileImageThumb;
	}

	public void setUserProfileImageThumb(String userProfileImageThumb) {
		this.userProfileImageThumb = userProfileImageThumb;
	}

	public int getNumberOfPrivatePins() {
		return numberOfPrivatePins;
	}

	public void setNumberOfPrivatePins(int numberOfPrivatePins) {
		this.numberOfPrivatePins = numberOfPrivatePins;
	}

	public int getNumberOfPublicPins() {
		return numberOfPublicPins;
	}

	public void setNumberOfPublicPins(int numberOfPublicPins) {
		this.numberOfPublicPins = numberOfPublicPins;
	}

	public String getSonarSerialNumber() {
		return sonarSerialNumber;
	}

	public void setSonarSerialNumber(String sonarSerialNumber) {
		this.sonarSerialNumber = sonarSerialNumber;
	}

	public int getUseridx() {
		return useridx;
	}

	public void setUseridx(int useridx) {
		this.useridx = useridx;
	}

	public int getUserGenderIdx() {
		return userGenderIdx;
	}

	public void setUserGenderIdx(int userGenderIdx) {
		this.userGenderIdx = userGenderIdx;
	}

	public String getUserSessionID() {
		return userSessionID;
	}

	public void setUserSessionID(String userSessionID) {
		this.userSessionID = userSessionID;
	}

	public String getUserDictionary() {
		return userDictionary;
	}

	public void setUserDictionary(String userDictionary) {
		this.userDictionary = userDictionary;
	}

	/**
	 * Reads the capitalized UserGenderidx field, not the userGenderIdx returned by
	 * getUserGenderIdx.
	 */
	public int getUserGenderidx() {
		return UserGenderidx;
	}

	public void setUserGenderidx(int userGenderidx) {
		// No "this." is needed because the parameter's lower-case first letter makes it a
		// different name from the field.
		UserGenderidx = userGenderidx;
	}

	public double getUserLastLoginTimestamp() {
		return userLastLoginTimestamp;
	}

	public void setUserLastLoginTimestamp(double userLastLoginTimestamp) {
		this.userLastLoginTimestamp = userLastLoginTimestamp;
	}

	public String getFbAccessToken() {
		return fbAccessToken;
	}

	public void setFbAccessToken(String fbAccessToken) {
		this.fbAccessToken = fbAccessToken;
	}

	public String getFbTokenExpiry() {
		return fbTokenExpiry;
	}

	public void setFbTokenExpiry(String fbTokenExpiry) {
		this.fbTokenExpiry = fbTokenExpiry;
	}

	public String getFacebookID() {
		return facebookID;
	}

	public void setFacebookID(String facebookID) {
		this.facebookID = facebookID;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Builds one text block with a newline before each field after the first; the bitmap and both
	 * UI flags are left out, and the prefix reads "UserInfoModel" rather than the class name.
	 */
	@Override
	public String toString() {
		return "UserInfoModel [userScreenName=" + userScreenName + "\n userProfileImage="
				+ userProfileImage + "\n isPrivateAccount=" + isPrivateAccount
				+ "\n homeCity=" + homeCity + "\n userDobTimestamp="
				+ userDobTimestamp + "\n userGender=" + userGender
				+ "\n userType=" + userType + "\n creationTimestamp="
				+ creationTimestamp + "\n userStatusMessage=" + userStatusMessage
				+ "\n userLastLocationLat=" + userLastLocationLat
				+ "\n userLastLocationLon=" + userLastLocationLon
				+ "\n userLastLocationTimestamp=" + userLastLocationTimestamp
				+ "\n isUserFollowingMe=" + isUserFollowingMe
				+ "\n isUserImFollowing=" + isUserImFollowing
				+ "\n isUserBlockingMe=" + isUserBlockingMe
				+ "\n isUserImBlocking=" + isUserImBlocking + "\n hasSonar="
				+ hasSonar + "\n numberOfPublicCatches="
				+ numberOfPublicCatches + "\n numberOfPrivateCatches="
				+ numberOfPrivateCatches + "\n numberOfFollowers="
				+ numberOfFollowers + "\n numberFollowing=" + numberFollowing
				+ "\n userProfileImageThumb=" + userProfileImageThumb
				+ "\n numberOfPrivatePins=" + numberOfPrivatePins
				+ "\n numberOfPublicPins=" + numberOfPublicPins
				+ "\n sonarSerialNumber=" + sonarSerialNumber + "\n useridx="
				+ useridx + "\n userGenderIdx=" + userGenderIdx
				+ "\n userSessionID=" + userSessionID + "\n userDictionary="
				+ userDictionary + "\n UserGenderidx=" + UserGenderidx
				+ "\n userLastLoginTimestamp=" + userLastLoginTimestamp
				+ "\n fbAccessToken=" + fbAccessToken + "\n fbTokenExpiry="
				+ fbTokenExpiry + "\n facebookID=" + facebookID + "\n email="
				+ email + "]";
	}

	/**
	 * Keeps only the given reference, without copying it, so a null argument clears the stored
	 * image.
	 */
	@Override
	public void setBitmap(Bitmap bitmap) {
		userProfileImageBitmap = bitmap;
		
	}
	

	
}
