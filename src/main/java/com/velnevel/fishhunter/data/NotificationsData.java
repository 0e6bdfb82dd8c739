/*
 * Carries one notification: an integer type, a user key, a rate key and a user rate, a long
 * timestamp, and optional attached objects for a user, catch, pin, generic message, contest or
 * contestant. Public fields pair Bitmap objects with image names and isDownloading flags, so image
 * state is kept on the same object as the data it belongs to. Serializable is declared with a
 * fixed serialVersionUID of 1L.
 */
package com.velnevel.fishhunter.data;

import android.graphics.Bitmap;

import java.io.Serializable;

public class NotificationsData implements Serializable{
	/**
	 * Changing this number makes instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	public boolean mustShowSection;
	public int sectionType;
	/**
	 * fkRate, fkUser and userRate are ints that default to 0, so an unset reference reads as 0.
	 */
	private int fkRate;
	private UserInfo userInfo;
	private CatchData catchData;
	private PinInfoModel pinInfoModel;
	private int userRate;
	private int notificationType;
	private int fkUser;
	private long timeStamp;
	private GenericMessageData genericMessageData;
	private ContestantData contestantData;
	private ContestData contestData;
	
	/**
	 * Four catch slots and four pin slots each hold a Bitmap with its name. Nothing in this class
	 * ties a bitmap to its name, so each pair is set independently.
	 */
	public Bitmap catch1Bitmap;
	public String catch1BitmapName;
	
	public Bitmap catch2Bitmap;
	public String catch2BitmapName;
	
	public Bitmap catch3Bitmap;
	public String catch3BitmapName;
	
	public Bitmap catch4Bitmap;
	public String catch4BitmapName;
	
	public Bitmap pin1Bitmap;
	public String pin1BitmapName;
	
	public Bitmap pin2Bitmap;
	public String pin2BitmapName;
	
	public Bitmap pin3Bitmap;
	public String pin3BitmapName;
	
	public Bitmap pin4Bitmap;
	public String pin4BitmapName;
	
	public Bitmap notificationRowBitmap;
	public String notificationRowBitmapName;
	/**
	 * The isDownloading flags are plain booleans that default to false and have no
	 * synchronization.
	 */
	public boolean isDownloadingRowImage;
	
	public Bitmap contestLayoutBitmap;
	public String contestLayoutBitmapName;
	public boolean isDownloadingSectionImage1;
	
	public Bitmap userLayoutBitmap;
	public String userLayoutBitmapName;
	public boolean isDownloadingSectionImage2;
	
	
	/**
	 * Section images 3 and 4 have download flags here but no Bitmap or name fields.
	 */
	public boolean isDownloadingSectionImage3;
	public boolean isDownloadingSectionImage4;
	
	
	public ContestData getContestData() {
		return contestData;
	}
	public void setContestData(ContestData contestData) {
		this.contestData = contestData;
	}
	public void setContestantData(ContestantData contestantData) {
		this.contestantData = contestantData;
	}
	public ContestantData getContestantData() {
		return contestantData;
	}
	public PinInfoModel getPinInfoModel() {
		return pinInfoModel;
	}
	public void setPinInfoModel(PinInfoModel pinInfoModel) {
		this.pinInfoModel = pinInfoModel;
	}
	public int getFkRate() {
		return fkRate;
	}
	public void setFkRate(int fkRate) {
		this.fkRate = fkRate;
	}
	public UserInfo getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public CatchData getCatchData() {
		return catchData;
	}
	public void setCatchData(CatchData catchData) {
		this.catchData = catchData;
	}
	public int getUserRate() {
		return userRate;
	}
	public void setUserRate(int userRate) {
		this.userRate = userRate;
	}

	public int getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}

	public int getFkUser() {
		return fkUser;
	}
	public void setFkUser(int fkUser) {
		this.fkUser = fkUser;
	}
	public long getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	public GenericMessageData getGenericMessageData() {
		return genericMessageData;
	}
	public void setGenericMessageData(GenericMessageData genericMessageData) {
		this.genericMessageData = genericMessageData;
	}
}
