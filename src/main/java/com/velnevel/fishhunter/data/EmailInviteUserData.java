package com.velnevel.fishhunter.data;

import android.net.Uri;

/**
 * One contact with an e-mail address in EmailInviteActivity's list; the checked flag is the
 * user's pick to invite.
 */
public class EmailInviteUserData {

	public EmailInviteUserData(String displayName, Uri contactIdUri, String email) {
		this.displayName = displayName;
		this.contactIdUri = contactIdUri;
		this.email = email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Uri getContactIdUri() {
		return contactIdUri;
	}

	public String getEmail() {
		return email;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	private final String displayName;
	private final Uri contactIdUri;
	private final String email;
	private boolean checked;

}
