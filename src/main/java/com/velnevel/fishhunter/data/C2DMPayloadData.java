/*
 * Holds the fields of one incoming push message: its text, a notification id, a sound file name
 * and the sender's index and screen name. Each is read and written through plain getters and
 * setters that do no checks.
 */
package com.velnevel.fishhunter.data;

public class C2DMPayloadData {
	
	/**
	 * Starts as an empty string, so reading it before any set gives empty text; the other strings
	 * start null.
	 */
	private String senderScreenName = "";
	private String messageString;
	private int notificationId;
	private String soundFile;
	private int senderIdx;
	
	
	public String getMessageString() {
		return messageString;
	}
	public void setMessageString(String messageString) {
		this.messageString = messageString;
	}
	public int getNotificationId() {
		return notificationId;
	}
	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}
	public String getSoundFile() {
		return soundFile;
	}
	public void setSoundFile(String soundFile) {
		this.soundFile = soundFile;
	}
	
	public String getSenderScreenName() {
		return senderScreenName;
	}
	public void setSenderScreenName(String senderScreenName) {
		this.senderScreenName = senderScreenName;
	}
	public int getSenderIdx() {
		return senderIdx;
	}
	public void setSenderIdx(int senderIdx) {
		this.senderIdx = senderIdx;
	}
	
	

}
