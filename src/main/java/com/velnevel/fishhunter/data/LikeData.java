/*
 * Public-field record of a like: ids, object type, a double date and a status.
 */
package com.velnevel.fishhunter.data;

public class LikeData {
	public int userIDX;
	public int likeIDX;
	public int pkMyLike;
	public int likedObjectType;
	public int fklike;
	public double likeDate;
	public int submissionStatus;
}
