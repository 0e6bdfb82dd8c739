/*
 * Mutable record of one rating: a primary key, a user index, the rated object's index and type,
 * the rating value, a submission status and a foreign-key integer. Getters and setters pass values
 * through unchanged, so no range is enforced on rateValue and unset fields read as 0.
 */
package com.velnevel.fishhunter.data;

public class MyRatingsData {
	private int pkRating;
	private int userIDX;
	private int rateIDX;
	private int ratedObjectType;
	private int rateValue;
	private int submissionStatus;
	private int fkRating;
	
	public int getFkRating() {
		return fkRating;
	}
	public void setFkRating(int fkRating) {
		this.fkRating = fkRating;
	}
	public int getPkRating() {
		return pkRating;
	}
	public void setPkRating(int pkRating) {
		this.pkRating = pkRating;
	}
	public int getRatedObjectType() {
		return ratedObjectType;
	}
	public void setRatedObjectType(int ratedObjectType) {
		this.ratedObjectType = ratedObjectType;
	}
	public int getRateIDX() {
		return rateIDX;
	}
	public void setRateIDX(int rateIDX) {
		this.rateIDX = rateIDX;
	}

	public int getUserIDX() {
		return userIDX;
	}
	public void setUserIDX(int userIDX) {
		this.userIDX = userIDX;
	}
	public int getSubmissionStatus() {
		return submissionStatus;
	}
	public void setSubmissionStatus(int submissionStatus) {
		this.submissionStatus = submissionStatus;
	}
	public int getRateValue() {
		return rateValue;
	}
	public void setRateValue(int rateValue) {
		this.rateValue = rateValue;
	}
}
