/*
 * Carries one map pin: its keys, notes, place name, timestamp, up to four images, privacy and
 * sharing flags, copy info, rating, likes, comments and a UserInfo. Each image slot numbered 1 to
 * 4 has three parts, matched by suffix: a name string, a loading flag and a Bitmap. The class is
 * Serializable, but the location and the four Bitmaps are transient. A deserialized copy therefore
 * keeps the names, flags and counts, while those five fields come back null. Accessors are plain
 * get/set pairs with no validation, and toString dumps almost every value.
 */
package com.velnevel.fishhunter.data;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class PinInfoModel implements Serializable {

	/**
	 * A fixed version id means adding compatible fields does not by itself stop previously
	 * serialized pins from loading.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fields without an access modifier are package-private, so other classes in this package can
	 * read and write them directly and bypass the accessors.
	 */
	String fkPin;
	String pinNotes;
	String pinLocationName;
	String creationTimestamp;
	/**
	 * This String key is stored apart from the int pkMyPins declared further down. Both are set,
	 * serialized and printed independently, and nothing here keeps them in step.
	 */
	String pk_my_pins;
	/**
	 * The four names survive serialization while the matching Bitmaps do not, so a restored pin
	 * still holds which images it had but not their pixels.
	 */
	String pinImageName1;
	String pinImageName2;
	String pinImageName3;
	String pinImageName4;
	/**
	 * These are plain booleans with no link to the Bitmaps; setting a Bitmap leaves its flag
	 * unchanged, so the two must be updated separately.
	 */
	boolean isLoadingPinImage1;
	boolean isLoadingPinImage2;
	boolean isLoadingPinImage3;
	boolean isLoadingPinImage4;
	/**
	 * pinType, copiedObjectType and submissionStatus are bare ints whose meanings are fixed
	 * outside this class; nothing here limits their range.
	 */
	int pinType;
	/**
	 * Stored exactly as given, with no tie to the four image slots, so negatives or values above 4
	 * are accepted. It is also the one instance field that toString leaves out.
	 */
	int currentImageIndex;
	int submissionStatus;

	boolean isPrivate;
	boolean isShared;

	/**
	 * isCopy and copiedObjectType are set independently, so copiedObjectType keeps whatever value
	 * it was given even while isCopy is false.
	 */
	boolean isCopy;
	int copiedObjectType;

	/**
	 * Both fields default to false and 0.0 and are set separately, so an averageRate of 0.0 on its
	 * own does not distinguish "rated zero" from "not rated".
	 */
	boolean isRated;
	float averageRate;

	/**
	 * Like counts and flags are set directly by callers; nothing here changes numberOfLikes when
	 * didLike flips, or numberOfComments when commentDataList changes.
	 */
	boolean didLike;
	int numberOfLikes;
	int numberOfComments;

	/**
	 * Setting this flag leaves the image names, loading flags and Bitmaps untouched.
	 */
	boolean isDeletedAllImages;

	/**
	 * The list is public and also has accessors, so it can be replaced either way. It starts null
	 * rather than empty, and the getter returns this same list, so edits through it change the
	 * pin.
	 */
	public ArrayList<CommentData> commentDataList;

	public ArrayList<CommentData> getCommentDataList() {
		return commentDataList;
	}

	public void setCommentDataList(ArrayList<CommentData> commentDataList) {
		this.commentDataList = commentDataList;
	}

	public boolean getIsDeletedAllImages() {
		return isDeletedAllImages;
	}

	public void setIsDeletedAllImages(boolean isDeletedAllImages) {
		this.isDeletedAllImages = isDeletedAllImages;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getFkPin() {
		return fkPin;
	}

	public void setFkPin(String fkPin) {
		this.fkPin = fkPin;
	}

	public String getPinNotes() {
		return pinNotes;
	}

	public void setPinNotes(String pinNotes) {
		this.pinNotes = pinNotes;
	}

	public String getPinLocationName() {
		return pinLocationName;
	}

	public void setPinLocationName(String pinLocationName) {
		this.pinLocationName = pinLocationName;
	}

	public String getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(String creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getPk_my_pins() {
		return pk_my_pins;
	}

	public void setPk_my_pins(String pk_my_pins) {
		this.pk_my_pins = pk_my_pins;
	}

	public String getPinImageName1() {
		return pinImageName1;
	}

	public void setPinImageName1(String pinImageName1) {
		this.pinImageName1 = pinImageName1;
	}

	public String getPinImageName2() {
		return pinImageName2;
	}

	public void setPinImageName2(String pinImageName2) {
		this.pinImageName2 = pinImageName2;
	}

	public String getPinImageName3() {
		return pinImageName3;
	}

	public void setPinImageName3(String pinImageName3) {
		this.pinImageName3 = pinImageName3;
	}

	public String getPinImageName4() {
		return pinImageName4;
	}

	public void setPinImageName4(String pinImageName4) {
		this.pinImageName4 = pinImageName4;
	}

	public boolean getIsLoadingPinImage1() {
		return isLoadingPinImage1;
	}

	public void setIsLoadingPinImage1(boolean isLoadingPinImage1) {
		this.isLoadingPinImage1 = isLoadingPinImage1;
	}

	public boolean getIsLoadingPinImage2() {
		return isLoadingPinImage2;
	}

	public void setIsLoadingPinImage2(boolean isLoadingPinImage2) {
		this.isLoadingPinImage2 = isLoadingPinImage2;
	}

	public boolean getIsLoadingPinImage3() {
		return isLoadingPinImage3;
	}

	public void setIsLoadingPinImage3(boolean isLoadingPinImage3) {
		this.isLoadingPinImage3 = isLoadingPinImage3;
	}

	public boolean getIsLoadingPinImage4() {
		return isLoadingPinImage4;
	}

	public void setIsLoadingPinImage4(boolean isLoadingPinImage4) {
		this.isLoadingPinImage4 = isLoadingPinImage4;
	}

	public int getPinType() {
		return pinType;
	}

	public void setPinType(int pinType) {
		this.pinType = pinType;
	}

	public int getSubmissionStatus() {
		return submissionStatus;
	}

	public void setSubmissionStatus(int submissionStatus) {
		this.submissionStatus = submissionStatus;
	}

	public boolean getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean getIsShared() {
		return isShared;
	}

	public void setIsShared(boolean isShared) {
		this.isShared = isShared;
	}

	public boolean getIsCopy() {
		return isCopy;
	}

	public void setIsCopy(boolean isCopy) {
		this.isCopy = isCopy;
	}

	public int getCopiedObjectType() {
		return copiedObjectType;
	}

	public void setCopiedObjectType(int copiedObjectType) {
		this.copiedObjectType = copiedObjectType;
	}

	public boolean getIsRated() {
		return isRated;
	}

	public void setIsRated(boolean isRated) {
		this.isRated = isRated;
	}

	public float getAverageRate() {
		return averageRate;
	}

	public void setAverageRate(float averageRate) {
		this.averageRate = averageRate;
	}

	public boolean getDidLike() {
		return didLike;
	}

	public void setDidLike(boolean didLike) {
		this.didLike = didLike;
	}

	public int getNumberOfLikes() {
		return numberOfLikes;
	}

	public void setNumberOfLikes(int numberOfLikes) {
		this.numberOfLikes = numberOfLikes;
	}

	public int getNumberOfComments() {
		return numberOfComments;
	}

	public void setNumberOfComments(int numberOfComments) {
		this.numberOfComments = numberOfComments;
	}

	public LatLng getPinLocation() {
		return pinLocation;
	}

	public void setPinLocation(LatLng pinLocation) {
		this.pinLocation = pinLocation;
	}

	/**
	 * Returns the same Bitmap object held by the pin, not a copy, or null when unset or after
	 * deserialization.
	 */
	public Bitmap getPinImage1() {
		return pinImage1;
	}

	public void setPinImage1(Bitmap pinImage1) {
		this.pinImage1 = pinImage1;
	}

	public Bitmap getPinImage2() {
		return pinImage2;
	}

	public void setPinImage2(Bitmap pinImage2) {
		this.pinImage2 = pinImage2;
	}

	public Bitmap getPinImage3() {
		return pinImage3;
	}

	public void setPinImage3(Bitmap pinImage3) {
		this.pinImage3 = pinImage3;
	}

	public Bitmap getPinImage4() {
		return pinImage4;
	}

	public void setPinImage4(Bitmap pinImage4) {
		this.pinImage4 = pinImage4;
	}

	/**
	 * Returns the int key; the String key of similar name comes from getPk_my_pins.
	 */
	public int getPkMyPins() {
		return pkMyPins;
	}

	public void setPkMyPins(int pkMyPins) {
		this.pkMyPins = pkMyPins;
	}

	/**
	 * Java serialization skips transient fields, so after reading a pin back these five are null
	 * until set again.
	 */
	transient LatLng pinLocation;
	transient Bitmap pinImage1;
	transient Bitmap pinImage2;
	transient Bitmap pinImage3;
	transient Bitmap pinImage4;
	int pkMyPins;

	/**
	 * Not transient, so when this is non-null the UserInfo is written along with the pin, and
	 * writing fails with NotSerializableException unless that type is Serializable.
	 */
	UserInfo userInfo;

	/**
	 * Lists the fields first and then the getters, so most values appear twice. It ends with
	 * getClass(), the identity hashCode and Object's toString, which is the class name plus the
	 * hash in hex.
	 */
	@Override
	public String toString() {
		// Nulls print as "null" instead of throwing. Bitmaps print only their object text, not
		// pixel data, and commentDataList expands each element's toString twice.
		return "PinInfoModel [userInfo=" + userInfo + ", pkMyPins=" + pkMyPins
				+ ", fkPin=" + fkPin + ", pinNotes=" + pinNotes
				+ ", pinLocation=" + pinLocation + ", pinLocationName="
				+ pinLocationName + ", creationTimestamp=" + creationTimestamp
				+ ", pk_my_pins=" + pk_my_pins + ", pinImage1=" + pinImage1
				+ ", pinImage2=" + pinImage2 + ", pinImage3=" + pinImage3
				+ ", pinImage4=" + pinImage4 + ", pinImageName1="
				+ pinImageName1 + ", pinImageName2=" + pinImageName2
				+ ", pinImageName3=" + pinImageName3 + ", pinImageName4="
				+ pinImageName4 + ", isLoadingPinImage1=" + isLoadingPinImage1
				+ ", isLoadingPinImage2=" + isLoadingPinImage2
				+ ", isLoadingPinImage3=" + isLoadingPinImage3
				+ ", isLoadingPinImage4=" + isLoadingPinImage4 + ", pinType="
				+ pinType + ", submissionStatus=" + submissionStatus
				+ ", isPrivate=" + isPrivate + ", isShared=" + isShared
				+ ", isCopy=" + isCopy + ", copiedObjectType="
				+ copiedObjectType + ", isRated=" + isRated + ", averageRate="
				+ averageRate + ", didLike=" + didLike + ", numberOfLikes="
				+ numberOfLikes + ", numberOfComments=" + numberOfComments
				+ ", isDeletedAllImages=" + isDeletedAllImages
				+ ", commentDataList=" + commentDataList
				+ ", getCommentDataList()=" + getCommentDataList()
				+ ", getIsDeletedAllImages()=" + getIsDeletedAllImages()
				+ ", getUserInfo()=" + getUserInfo() + ", getFkPin()="
				+ getFkPin() + ", getPinNotes()=" + getPinNotes()
				+ ", getPinLocationName()=" + getPinLocationName()
				+ ", getCreationTimestamp()=" + getCreationTimestamp()
				+ ", getPk_my_pins()=" + getPk_my_pins()
				+ ", getPinImageName1()=" + getPinImageName1()
				+ ", getPinImageName2()=" + getPinImageName2()
				+ ", getPinImageName3()=" + getPinImageName3()
				+ ", getPinImageName4()=" + getPinImageName4()
				+ ", getIsLoadingPinImage1()=" + getIsLoadingPinImage1()
				+ ", getIsLoadingPinImage2()=" + getIsLoadingPinImage2()
				+ ", getIsLoadingPinImage3()=" + getIsLoadingPinImage3()
				+ ", getIsLoadingPinImage4()=" + getIsLoadingPinImage4()
				+ ", getPinType()=" + getPinType() + ", getSubmissionStatus()="
				+ getSubmissionStatus() + ", getIsPrivate()=" + getIsPrivate()
				+ ", getIsShared()=" + getIsShared() + ", getIsCopy()="
				+ getIsCopy() + ", getCopiedObjectType()="
				+ getCopiedObjectType() + ", getIsRated()=" + getIsRated()
				+ ", getAverageRate()=" + getAverageRate() + ", getDidLike()="
				+ getDidLike() + ", getNumberOfLikes()=" + getNumberOfLikes()
				+ ", getNumberOfComments()=" + getNumberOfComments()
				+ ", getPinLocation()=" + getPinLocation()
				+ ", getPinImage1()=" + getPinImage1() + ", getPinImage2()="
				+ getPinImage2() + ", getPinImage3()=" + getPinImage3()
				+ ", getPinImage4()=" + getPinImage4() + ", getPkMyPins()="
				+ getPkMyPins() + ", getClass()=" + getClass() + ", hashCode()="
				+ hashCode() + ", toString()=" + super.toString() + "]";
	}

	public int getCurrentImageIndex() {
		return currentImageIndex;
	}

	public void setCurrentImageIndex(int currentImageIndex) {
		this.currentImageIndex = currentImageIndex;
	}

}
