/*
 * Carries one catch as shown in lists and feeds: server keys, up to four image names with matching
 * full and big-thumbnail bitmaps and per-image loading flags, species, bait, location,
 * measurements, social counts and the owning user. Plain fields sit behind getters and setters
 * that store values as given, and only getNumberOfImages computes anything. The object is
 * Serializable, but the location and every bitmap are transient. A copy passed through Java
 * serialization therefore comes back with those set to null, while names, flags and counts
 * survive.
 */
package com.velnevel.fishhunter.data;

import android.graphics.Bitmap;

import com.velnevel.fishhunter.utils.CommonFunctions;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class CatchData implements Serializable {

	/**
	 * Fixed stream id for Java serialization; changing it makes instances written with the old
	 * value fail to read back, with InvalidClassException.
	 */
	private static final long serialVersionUID = 1001001L;

	/**
	 * Fields without a modifier are package-private, so other classes in this package can read and
	 * write them directly without going through the setters.
	 */
	int pkMyCatches;
	String pkNewsFeed;
	int fkCatch;
	/**
	 * Image slots run first through fourth; each name pairs with the full bitmap, the
	 * big-thumbnail bitmap and the two loading flags of the same ordinal.
	 */
	String firstImageName;
	String secondImageName;
	String thirdImageName;
	String fourthImageName;

	/**
	 * These four contest flags are public, have no accessors and are left out of toString.
	 */
	public boolean isFirstImageIsInContest;
	public boolean isSecondImageIsInContest;
	public boolean isThirdImageIsInContest;
	public boolean isFourthImageIsInContest;

	/**
	 * Species and bait names are stored apart from speciesIdx and baitIdx below, and nothing here
	 * keeps each name matching its index.
	 */
	String speciesName;
	String baitName;
	String catchNotes;
	/**
	 * Transient, so it is null after deserialization, unlike catchLocationName, which is kept.
	 */
	transient LatLng catchLocation;
	String catchLocationName;
	/**
	 * Held as a double; this class applies no unit or conversion to it.
	 */
	double creationTimestamp;
	String catchDictionary;

	/**
	 * Stored as given; nothing here keeps it within 0 to getNumberOfImages() or any other range.
	 */
	int currentImageIndex;

	boolean isPrivateLocation;
	/**
	 * A stored count, not derived from commentDataList, so the two can differ.
	 */
	int numberOfComments;
	/**
	 * Public field that the getter and setter also expose; both reach the same list object, which
	 * stays null until it is set.
	 */
	public ArrayList<CommentData> commentDataList;

	/**
	 * Starts as a fresh UserInfo, so getUserInfo returns non-null unless setUserInfo(null) is
	 * called.
	 */
	UserInfo userInfo = new UserInfo();

	int speciesIdx;
	int baitIdx;
	float catchWeight;
	float catchLength;
	int submissionStatus;
	boolean isPrivateCatch;
	boolean isContestWinner;
	String fkContest;
	boolean isShared;
	boolean isCopy;
	int copiedObjectType;
	boolean isRated;
	float averageRate;
	boolean didLike;
	/**
	 * Stored as given; setDidLike does not change this count.
	 */
	int numberOfLikes;
	boolean isBusyWithFollow;

	/**
	 * Transient bitmaps are skipped by serialization and are null after a read, so they have to be
	 * loaded again from the image names.
	 */
	transient Bitmap firstImage;
	transient Bitmap secondImage;
	transient Bitmap thirdImage;
	transient Bitmap fourthImage;

	/**
	 * The second bitmap for each slot, kept apart from the full images and tracked by its own
	 * loading flags.
	 */
	transient Bitmap firstBigThumbImage;
	transient Bitmap secondBigThumbImage;
	transient Bitmap thirdBigThumbImage;
	transient Bitmap fourthBigThumbImage;

	/**
	 * These flags are not transient, so they keep whatever value they had when serialized, while
	 * the matching bitmaps come back null.
	 */
	boolean isLoadingFirstImage = false;
	boolean isLoadingSecondImage = false;
	boolean isLoadingThirdImage = false;
	boolean isLoadingFourthImage = false;

	boolean isLoadingFirstBigThumbImage = false;
	boolean isLoadingSecondBigThumbImage = false;
	boolean isLoadingThirdBigThumbImage = false;
	boolean isLoadingFourthBigThumbImage = false;

	/**
	 * Public flag that is set and read directly; toString leaves it out.
	 */
	public boolean isDeleteAllImages = false;

	/**
	 * Holds a single CommentData apart from commentDataList; this class does not keep the two in
	 * step.
	 */
	private CommentData lastComment;

	public CommentData getLastComment() {
		return lastComment;
	}

	public void setLastComment(CommentData lastComment) {
		this.lastComment = lastComment;
	}

	public boolean isCopy() {
		return isCopy;
	}

	/**
	 * Returns the stored list itself, so changes made through it show in commentDataList.
	 */
	public ArrayList<CommentData> getCommentDataList() {
		return commentDataList;
	}

	public void setCommentDataList(ArrayList<CommentData> commentDataList) {
		this.commentDataList = commentDataList;
	}

	/**
	 * Returns how many of the four names pass the check, from 0 to 4.
	 */
	public int getNumberOfImages() {
		// Counts by name only, not by loaded bitmap and not by position: names set in slots one
		// and three give 2.
		int numberOfImages = 0;

		// Each slot is checked on its own, so a slot that fails the check does not stop later
		// slots from being counted.
		if (CommonFunctions.checkForNonEmptyAndNonNullString(firstImageName)) {
			numberOfImages++;
		}
		if (CommonFunctions.checkForNonEmptyAndNonNullString(secondImageName)) {
			numberOfImages++;
		}
		if (CommonFunctions.checkForNonEmptyAndNonNullString(thirdImageName)) {
			numberOfImages++;
		}
		if (CommonFunctions.checkForNonEmptyAndNonNullString(fourthImageName)) {
			numberOfImages++;
		}

		return numberOfImages;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public int getPkMyCatches() {
		return pkMyCatches;
	}

	/**
	 * Returns the feed key as a String, unlike the int keys pkMyCatches and fkCatch.
	 */
	public String getPkNewsFeed() {
		return pkNewsFeed;
	}

	public int getFkCatch() {
		return fkCatch;
	}

	public String getFirstImageName() {
		return firstImageName;
	}

	public String getSecondImageName() {
		return secondImageName;
	}

	public String getThirdImageName() {
		return thirdImageName;
	}

	public String getFourthImageName() {
		return fourthImageName;
	}

	public Bitmap getFirstImage() {
		return firstImage;
	}

	public Bitmap getSecondImage() {
		return secondImage;
	}

	public Bitmap getThirdImage() {
		return thirdImage;
	}

	public Bitmap getFourthImage() {
		return fourthImage;
	}

	public Bitmap getFirstBigThumbImage() {
		return firstBigThumbImage;
	}

	public Bitmap getSecondBigThumbImage() {
		return secondBigThumbImage;
	}

	public Bitmap getThirdBigThumbImage() {
		return thirdBigThumbImage;
	}

	public Bitmap getFourthBigThumbImage() {
		return fourthBigThumbImage;
	}

	public String getSpeciesName() {
		return speciesName;
	}

	public String getBaitName() {
		return baitName;
	}

	public String getCatchNotes() {
		return catchNotes;
	}

	public LatLng getCatchLocation() {
		return catchLocation;
	}

	public String getCatchLocationName() {
		return catchLocationName;
	}

	public double getCreationTimestamp() {
		return creationTimestamp;
	}

	public String getCatchDictionary() {
		return catchDictionary;
	}

	/**
	 * Loading-state accessors use a getIs prefix while some other booleans use isX; each one
	 * returns its field unchanged.
	 */
	public boolean getIsLoadingFirstImage() {
		return isLoadingFirstImage;
	}

	public boolean getIsLoadingSecondImage() {
		return isLoadingSecondImage;
	}

	public boolean getIsLoadingThirdImage() {
		return isLoadingThirdImage;
	}

	public boolean getIsLoadingFourthImage() {
		return isLoadingFourthImage;
	}

	public boolean getIsLoadingFirstBigThumbImage() {
		return isLoadingFirstBigThumbImage;
	}

	public boolean getIsLoadingSecondBigThumbImage() {
		return isLoadingSecondBigThumbImage;
	}

	public boolean getIsLoadingThirdBigThumbImage() {
		return isLoadingThirdBigThumbImage;
	}

	public boolean getIsLoadingFourthBigThumbImage() {
		return isLoadingFourthBigThumbImage;
	}

	public int getCurrentImageIndex() {
		return currentImageIndex;
	}

	public boolean getIsPrivateLocation() {
		return isPrivateLocation;
	}

	public int getNumberOfComments() {
		return numberOfComments;
	}

	public int getSpeciesIdx() {
		return speciesIdx;
	}

	public int getBaitIdx() {
		return baitIdx;
	}

	public float getCatchWeight() {
		return catchWeight;
	}

	public float getCatchLength() {
		return catchLength;
	}

	public int getSubmissionStatus() {
		return submissionStatus;
	}

	public boolean getIsPrivateCatch() {
		return isPrivateCatch;
	}

	public boolean isContestWinner() {
		return isContestWinner;
	}

	public String getFkContest() {
		return fkContest;
	}

	public boolean getIsShared() {
		return isShared;
	}

	public int getCopiedObjectType() {
		return copiedObjectType;
	}

	public boolean isRated() {
		return isRated;
	}

	public float getAverageRate() {
		return averageRate;
	}

	public boolean isDidLike() {
		return didLike;
	}

	public int getNumberOfLikes() {
		return numberOfLikes;
	}

	public boolean isBusyWithFollow() {
		return isBusyWithFollow;
	}

	/**
	 * Accepts null, after which getUserInfo returns null and toString prints userInfo=null.
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void setPkMyCatches(int pkMyCatches) {
		this.pkMyCatches = pkMyCatches;
	}

	public void setPkNewsFeed(String pkNewsFeed) {
		this.pkNewsFeed = pkNewsFeed;
	}

	public void setFkCatch(int fkCatch) {
		this.fkCatch = fkCatch;
	}

	public void setFirstImageName(String firstImageName) {
		this.firstImageName = firstImageName;
	}

	public void setSecondImageName(String secondImageName) {
		this.secondImageName = secondImageName;
	}

	public void setThirdImageName(String thirdImageName) {
		this.thirdImageName = thirdImageName;
	}

	public void setFourthImageName(String fourthImageName) {
		this.fourthImageName = fourthImageName;
	}

	/**
	 * Bitmap setters store the reference as given; nothing is copied or recycled here.
	 */
	public void setFirstImage(Bitmap firstImage) {
		this.firstImage = firstImage;
	}

	public void setSecondImage(Bitmap secondImage) {
		this.secondImage = secondImage;
	}

	public void setThirdImage(Bitmap thirdImage) {
		this.thirdImage = thirdImage;
	}

	public void setFourthImage(Bitmap fourthImage) {
		this.fourthImage = fourthImage;
	}

	public void setFirstBigThumbImage(Bitmap firstBigThumbImage) {
		this.firstBigThumbImage = firstBigThumbImage;
	}

	public void setSecondBigThumbImage(Bitmap secondBigThumbImage) {
		this.secondBigThumbImage = secondBigThumbImage;
	}

	public void setThirdBigThumbImage(Bitmap thirdBigThumbImage) {
		this.thirdBigThumbImage = thirdBigThumbImage;
	}

	public void setFourthBigThumbImage(Bitmap fourthBigThumbImage) {
		this.fourthBigThumbImage = fourthBigThumbImage;
	}

	public void setSpeciesName(String speciesName) {
		this.speciesName = speciesName;
	}

	public void setBaitName(String baitName) {
		this.baitName = baitName;
	}

	public void setCatchNotes(String catchNotes) {
		this.catchNotes = catchNotes;
	}

	/**
	 * The value lives only in memory, since the field is transient.
	 */
	public void setCatchLocation(LatLng catchLocation) {
		this.catchLocation = catchLocation;
	}

	public void setCatchLocationName(String catchLocationName) {
		this.catchLocationName = catchLocationName;
	}

	public void setCreationTimestamp(double creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setCatchDictionary(String catchDictionary) {
		this.catchDictionary = catchDictionary;
	}

	public void setIsLoadingFirstImage(boolean isLoadingFirstImage) {
		this.isLoadingFirstImage = isLoadingFirstImage;
	}

	public void setIsLoadingSecondImage(boolean isLoadingSecondImage) {
		this.isLoadingSecondImage = isLoadingSecondImage;
	}

	public void setIsLoadingThirdImage(boolean isLoadingThirdImage) {
		this.isLoadingThirdImage = isLoadingThirdImage;
	}

	public void setIsLoadingFourthImage(boolean isLoadingFourthImage) {
		this.isLoadingFourthImage = isLoadingFourthImage;
	}

	public void setIsLoadingFirstBigThumbImage(boolean isLoadingFirstBigThumbImage) {
		this.isLoadingFirstBigThumbImage = isLoadingFirstBigThumbImage;
	}

	public void setIsLoadingSecondBigThumbImage(boolean isLoadingSecondBigThumbImage) {
		this.isLoadingSecondBigThumbImage = isLoadingSecondBigThumbImage;
	}

	public void setIsLoadingThirdBigThumbImage(boolean isLoadingThirdBigThumbImage) {
		this.isLoadingThirdBigThumbImage = isLoadingThirdBigThumbImage;
	}

	public void setIsLoadingFourthBigThumbImage(boolean isLoadingFourthBigThumbImage) {
		this.isLoadingFourthBigThumbImage = isLoadingFourthBigThumbImage;
	}

	public void setCurrentImageIndex(int currentImageIndex) {
		this.currentImageIndex = currentImageIndex;
	}

	public void setIsPrivateLocation(boolean isPrivateLocation) {
		this.isPrivateLocation = isPrivateLocation;
	}

	public void setNumberOfComments(int numberOfComments) {
		this.numberOfComments = numberOfComments;
	}

	public void setSpeciesIdx(int speciesIdx) {
		this.speciesIdx = speciesIdx;
	}

	public void setBaitIdx(int baitIdx) {
		this.baitIdx = baitIdx;
	}

	public void setCatchWeight(float catchWeight) {
		this.catchWeight = catchWeight;
	}

	public void setCatchLength(float catchLength) {
		this.catchLength = catchLength;
	}

	public void setSubmissionStatus(int submissionStatus) {
		this.submissionStatus = submissionStatus;
	}

	public void setIsPrivateCatch(boolean isPrivateCatch) {
		this.isPrivateCatch = isPrivateCatch;
	}

	/**
	 * Pairs with isContestWinner(); likewise setCopy, setRated and setBusyWithFollow match isCopy,
	 * isRated and isBusyWithFollow.
	 */
	public void setContestWinner(boolean isContestWinner) {
		this.isContestWinner = isContestWinner;
	}

	public void setFkContest(String fkContest) {
		this.fkContest = fkContest;
	}

	public void setIsShared(boolean isShared) {
		this.isShared = isShared;
	}

	public void setCopy(boolean isCopy) {
		this.isCopy = isCopy;
	}

	public void setCopiedObjectType(int copiedObjectType) {
		this.copiedObjectType = copiedObjectType;
	}

	public void setRated(boolean isRated) {
		this.isRated = isRated;
	}

	public void setAverageRate(float averageRate) {
		this.averageRate = averageRate;
	}

	public void setDidLike(boolean didLike) {
		this.didLike = didLike;
	}

	public void setNumberOfLikes(int numberOfLikes) {
		this.numberOfLikes = numberOfLikes;
	}

	public void setBusyWithFollow(boolean isBusyWithFollow) {
		this.isBusyWithFollow = isBusyWithFollow;
	}

	/**
	 * String concatenation calls each object's own toString, so bitmaps and userInfo print through
	 * theirs and null fields print as null. The four contest flags, isDeleteAllImages,
	 * commentDataList and lastComment are left out.
	 */
	@Override
	public String toString() {
		return "CatchData [userInfo=" + userInfo + ", pkMyCatches=" + pkMyCatches + ", pkNewsFeed=" + pkNewsFeed
				+ ", fkCatch=" + fkCatch + ", firstImageName=" + firstImageName + ", secondImageName="
				+ secondImageName + ", thirdImageName=" + thirdImageName + ", fourthImageName=" + fourthImageName
				+ ", speciesName=" + speciesName + ", baitName=" + baitName + ", catchNotes=" + catchNotes
				+ ", catchLocation=" + catchLocation + ", catchLocationName=" + catchLocationName
				+ ", creationTimestamp=" + creationTimestamp + ", catchDictionary=" + catchDictionary
				+ ", currentImageIndex=" + currentImageIndex + ", isPrivateLocation=" + isPrivateLocation
				+ ", numberOfComments=" + numberOfComments + ", speciesIdx=" + speciesIdx + ", baitIdx=" + baitIdx
				+ ", catchWeight=" + catchWeight + ", catchLength=" + catchLength + ", submissionStatus="
				+ submissionStatus + ", isPrivateCatch=" + isPrivateCatch + ", isContestWinner=" + isContestWinner
				+ ", fkContest=" + fkContest + ", isShared=" + isShared + ", isCopy=" + isCopy + ", copiedObjectType="
				+ copiedObjectType + ", isRated=" + isRated + ", averageRate=" + averageRate + ", didLike=" + didLike
				+ ", numberOfLikes=" + numberOfLikes + ", isBusyWithFollow=" + isBusyWithFollow + ", firstImage="
				+ firstImage + ", secondImage=" + secondImage + ", thirdImage=" + thirdImage + ", fourthImage="
				+ fourthImage + ", firstBigThumbImage=" + firstBigThumbImage + ", secondBigThumbImage="
				+ secondBigThumbImage + ", thirdBigThumbImage=" + thirdBigThumbImage + ", fourthBigThumbImage="
				+ fourthBigThumbImage + ", isLoadingFirstImage=" + isLoadingFirstImage + ", isLoadingSecondImage="
				+ isLoadingSecondImage + ", isLoadingThirdImage=" + isLoadingThirdImage + ", isLoadingFourthImage="
				+ isLoadingFourthImage + ", isLoadingFirstBigThumbImage=" + isLoadingFirstBigThumbImage
				+ ", isLoadingSecondBigThumbImage=" + isLoadingSecondBigThumbImage + ", isLoadingThirdBigThumbImage="
				+ isLoadingThirdBigThumbImage + ", isLoadingFourthBigThumbImage=" + isLoadingFourthBigThumbImage + "]";
	}

}
