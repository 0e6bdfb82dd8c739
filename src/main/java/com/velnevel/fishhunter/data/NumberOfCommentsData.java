/*
 * Mutable record of a comment count for one object: a primary key, the commented object's type and
 * index, and the number of comments. Each field has a getter and setter with no validation, and
 * unset fields read as 0.
 */
package com.velnevel.fishhunter.data;

public class NumberOfCommentsData {
	private int pkNumberOfComments;
	private int commentedObjectType;
	private int commentIDX;
	private int numberOfComments;
	
	
	
	
	
	public int getPkNumberOfComments() {
		return pkNumberOfComments;
	}
	public void setPkNumberOfComments(int pkNumberOfComments) {
		this.pkNumberOfComments = pkNumberOfComments;
	}
	public int getCommentedObjectType() {
		return commentedObjectType;
	}
	public void setCommentedObjectType(int commentedObjectType) {
		this.commentedObjectType = commentedObjectType;
	}
	public int getCommentIDX() {
		return commentIDX;
	}
	public void setCommentIDX(int commentIDX) {
		this.commentIDX = commentIDX;
	}
	public int getNumberOfComments() {
		return numberOfComments;
	}
	public void setNumberOfComments(int numberOfComments) {
		this.numberOfComments = numberOfComments;
	}
}
