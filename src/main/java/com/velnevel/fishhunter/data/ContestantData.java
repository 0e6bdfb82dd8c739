/*
 * Public-field record of one contest entry: string keys for itself, its contest and its user,
 * entry texts and image names, a vote total, the linked ContestData, a winner flag and two
 * download-in-progress flags.
 */
package com.velnevel.fishhunter.data;

import java.io.Serializable;

public class ContestantData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String pkContestant;
	public String fkContest;
	public String fkUser;

	public String entryTitleString;
	public String entryImageNameString;
	public String contestNoteString;

	public String userNameString;
	public String userProfileImageName;

	public int totalVotes;

	public ContestData contestData;

	public boolean isWinner;

	public boolean isdownloadingCatchImage;
	public boolean isdownloadingUserProfileImage;

}
