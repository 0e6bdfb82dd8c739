/*
 * Public mutable fields for one rating record; the ints start at 0 and rateDate at null.
 */
package com.velnevel.fishhunter.data;

import java.util.Date;

public class RateData {

	public int pk_rating;

	public int ratedObjectType;

	public int rateIDX;

	public int fk_rating;

	public int rateValue;

	public int userIDX;

	public Date rateDate;

	public int submissionStatus;

}
