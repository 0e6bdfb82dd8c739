/*
 * Public-field record of one contest: its id, texts, dates, entry count, three prize texts with
 * image names, a status, and image names with their loaded bitmaps.
 */
package com.velnevel.fishhunter.data;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Date;

public class ContestData implements Serializable {

	private static final long serialVersionUID = 1L;

	public int contestIDX;

	public String contestName;
	public String contestDescription;
	public Date contestStart;
	public Date contestEnd;
	public Date contestTimestamp;
	public int numberOfContestEntries;

	public String prize1Details;
	public String prize1ImageName;

	public String prize2Details;
	public String prize2ImageName;

	public String prize3Details;
	public String prize3ImageName;

	/**
	 * Boxed Boolean fields start as null, so unboxing one before it is set throws
	 * NullPointerException.
	 */
	public Boolean contestStatus;
	public Bitmap contestPrizeImageBitmap;

	public String contestImageName;
	public Bitmap contestImageBitmap;
	public Boolean isLoadingContestImage;

	public String catchImageNameString;

}
