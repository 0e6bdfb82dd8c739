/*
 * Mutable holder for one rating: three int fields and a float value, each behind a plain getter
 * and setter with no checks.
 */
package com.velnevel.fishhunter.data;

public class AverageRatingsData {
	private int pkAverageRating;
	private int ratedObjectType;
	private int rateIDX;
	/**
	 * The only float field, so a value such as 3.5 keeps its fraction.
	 */
	private float rateValue;
	
	public int getPkAverageRating() {
		return pkAverageRating;
	}

	public void setPkAverageRating(int pkAverageRating) {
		this.pkAverageRating = pkAverageRating;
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
	
	public float getRateValue() {
		return rateValue;
	}
	
	public void setRateValue(float rateValue) {
		this.rateValue = rateValue;
	}
	
}
