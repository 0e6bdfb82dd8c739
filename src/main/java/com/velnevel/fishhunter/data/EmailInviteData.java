/*
 * Mutable row model for an invite list: an email, an integer row type, an invite type string and a
 * check flag, each with a getter and setter.
 */
package com.velnevel.fishhunter.data;

public class EmailInviteData {
	private String email = "";
	private int rowType= 0;
	private String inviteType = "";
	/**
	 * Starts false, and within this class only setCheck changes it.
	 */
	private boolean check = false;

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public int getRowType() {
		return rowType;
	}
	public void setRowType(int rowType) {
		this.rowType = rowType;
	}
	public String getInviteType() {
		return inviteType;
	}
	public void setInviteType(String inviteType) {
		this.inviteType = inviteType;
	}
	public boolean getCheck() {
		return check;
	}
	public void setCheck(boolean check) {
		this.check = check;
	}
}
