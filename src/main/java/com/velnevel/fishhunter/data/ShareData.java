/*
 * Public fields for one share record, laid out like RateData; the ints start at 0 and shareDate at
 * null.
 */
package com.velnevel.fishhunter.data;

import java.util.Date;

public class ShareData {

	public int pk_share;

	public int sharedObjectType;

	public int shareIDX;

	public int fkShare;

	public int shareType;

	public int userIDX;

	public Date shareDate;

	public int submissionStatus;

}
