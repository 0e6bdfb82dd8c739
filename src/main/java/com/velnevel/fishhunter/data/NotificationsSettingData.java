/*
 * Holds a user's notification preferences as ten integer states, one per event: follows and
 * unfollows, plus likes, rates, shares and comments on the user's catches and on their pins. Each
 * state has a plain getter and setter with no range check, so any int is stored as given and unset
 * states read as 0. toString prints all ten in field order.
 */
package com.velnevel.fishhunter.data;

public class NotificationsSettingData {
	/**
	 * The states are ints rather than booleans, so more than two values can be stored; this class
	 * gives none of them a meaning.
	 */
	private int followsMeState;
	private int unFollowsMeState;
	private int likesMyCatchState;
	private int ratesMyCatchState;
	private int sharesMyCatchState;
	private int commentsOnMyCatchState;
	/**
	 * The pin states follow the same order as the four catch states: likes, rates, shares,
	 * comments.
	 */
	private int likesMyPinState;
	private int ratesMyPinState;
	private int sharesMyPinState;
	private int commentsOnMyPinState;
	
	
	public int getFollowsMeState() {
		return followsMeState;
	}
	public void setFollowsMeState(int followsMeState) {
		this.followsMeState = followsMeState;
	}
	public int getUnFollowsMeState() {
		return unFollowsMeState;
	}
	public void setUnFollowsMeState(int unFollowsMeState) {
		this.unFollowsMeState = unFollowsMeState;
	}
	public int getLikesMyCatchState() {
		return likesMyCatchState;
	}
	public void setLikesMyCatchState(int likesMyCatchState) {
		this.likesMyCatchState = likesMyCatchState;
	}
	public int getRatesMyCatchState() {
		return ratesMyCatchState;
	}
	public void setRatesMyCatchState(int ratesMyCatchState) {
		this.ratesMyCatchState = ratesMyCatchState;
	}
	public int getSharesMyCatchState() {
		return sharesMyCatchState;
	}
	public void setSharesMyCatchState(int sharesMyCatchState) {
		this.sharesMyCatchState = sharesMyCatchState;
	}
	public int getCommentsOnMyCatchState() {
		return commentsOnMyCatchState;
	}
	public void setCommentsOnMyCatchState(int commentsOnMyCatchState) {
		this.commentsOnMyCatchState = commentsOnMyCatchState;
	}
	public int getLikesMyPinState() {
		return likesMyPinState;
	}
	public void setLikesMyPinState(int likesMyPinState) {
		this.likesMyPinState = likesMyPinState;
	}
	public int getRatesMyPinState() {
		return ratesMyPinState;
	}
	public void setRatesMyPinState(int ratesMyPinState) {
		this.ratesMyPinState = ratesMyPinState;
	}
	public int getSharesMyPinState() {
		return sharesMyPinState;
	}
	public void setSharesMyPinState(int sharesMyPinState) {
		this.sharesMyPinState = sharesMyPinState;
	}
	public int getCommentsOnMyPinState() {
		return commentsOnMyPinState;
	}
	public void setCommentsOnMyPinState(int commentsOnMyPinState) {
		this.commentsOnMyPinState = commentsOnMyPinState;
	}
	/**
	 * Produces one line, for example NotificationsSettingData [followsMeState=1,
	 * unFollowsMeState=0, ...], with values in declaration order.
	 */
	@Override
	public String toString() {
		return "NotificationsSettingData [followsMeState=" + followsMeState
				+ ", unFollowsMeState=" + unFollowsMeState
				+ ", likesMyCatchState=" + likesMyCatchState
				+ ", ratesMyCatchState=" + ratesMyCatchState
				+ ", sharesMyCatchState=" + sharesMyCatchState
				+ ", commentsOnMyCatchState=" + commentsOnMyCatchState
				+ ", likesMyPinState=" + likesMyPinState + ", ratesMyPinState="
				+ ratesMyPinState + ", sharesMyPinState=" + sharesMyPinState
				+ ", commentsOnMyPinState=" + commentsOnMyPinState + "]";
	}
}
