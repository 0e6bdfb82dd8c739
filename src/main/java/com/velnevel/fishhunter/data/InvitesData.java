/*
 * Mutable record of one invite: an integer primary key, a user index, an invite type, a submission
 * status, a foreign-key integer and an invitee string, each with a getter and setter.
 */
package com.velnevel.fishhunter.data;

public class InvitesData {
	private int pkInvite;
	private int userIDX;
	private int inviteType;
	private int submissionStatus;
	/**
	 * The only non-primitive field, so it is the only one that starts as null rather than 0.
	 */
	private String invitee;
	private int fkInvite;


	public int getPkInvite() {
		return pkInvite;
	}
	public void setPkInvite(int pkInvite) {
		this.pkInvite = pkInvite;
	}
	public int getUserIDX() {
		return userIDX;
	}
	public void setUserIDX(int userIDX) {
		this.userIDX = userIDX;
	}
	public int getInviteType() {
		return inviteType;
	}
	public void setInviteType(int inviteType) {
		this.inviteType = inviteType;
	}
	public int getSubmissionStatus() {
		return submissionStatus;
	}
	public void setSubmissionStatus(int submissionStatus) {
		this.submissionStatus = submissionStatus;
	}
	public int getFkInvite() {
		return fkInvite;
	}
	public void setFkInvite(int fkInvite) {
		this.fkInvite = fkInvite;
	}
	public String getInvitee() {
		return invitee;
	}
	public void setInvitee(String invitee) {
		this.invitee = invitee;
	}
}
