/*
 * Mutable record of a like count for one object: a primary key, the liked object's type, its like
 * index and the number of likes, each with a getter and setter.
 */
package com.velnevel.fishhunter.data;

public class MyLikesData {
	private int pkNumberOfLikes;
	private int likedObjectType;
	private int likeIDX;
	private int numberOfLikes;
	public int getPkNumberOfLikes() {
		return pkNumberOfLikes;
	}
	public void setPkNumberOfLikes(int pkNumberOfLikes) {
		this.pkNumberOfLikes = pkNumberOfLikes;
	}
	public int getLikedObjectType() {
		return likedObjectType;
	}
	public void setLikedObjectType(int likedObjectType) {
		this.likedObjectType = likedObjectType;
	}
	public int getLikeIDX() {
		return likeIDX;
	}
	public void setLikeIDX(int likeIDX) {
		this.likeIDX = likeIDX;
	}
	public int getNumberOfLikes() {
		return numberOfLikes;
	}
	public void setNumberOfLikes(int numberOfLikes) {
		this.numberOfLikes = numberOfLikes;
	}
}
