/*
 * Holds one comment entry tied to a catch: its own key, the commenting user's index, the comment
 * and catch keys, a submission status and the comment text. All are private fields behind plain
 * getters and setters that do no validation.
 */
package com.velnevel.fishhunter.data;

public class CatchCommentsData {

	private int pkCatchComment;
	private int userIDX;
	private int fkComment;
	private int fkCatch;

	/**
	 * Kept as a bare int; this class gives its values no meaning.
	 */
	private int submissionStatus;
	private String commentContent;

	public String getCommentContent() {
		return commentContent;
	}

	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}

	public int getSubmissionStatus() {
		return submissionStatus;
	}

	public void setSubmissionStatus(int submissionStatus) {
		this.submissionStatus = submissionStatus;
	}

	public int getPkCatchComment() {
		return pkCatchComment;
	}

	public void setPkCatchComment(int pkCatchComment) {
		this.pkCatchComment = pkCatchComment;
	}

	public int getFkComment() {
		return fkComment;
	}

	public void setFkComment(int fkComment) {
		this.fkComment = fkComment;
	}

	public int getFkCatch() {
		return fkCatch;
	}

	public void setFkCatch(int fkCatch) {
		this.fkCatch = fkCatch;
	}

	public int getUserIDX() {
		return userIDX;
	}

	public void setUserIDX(int userIDX) {
		this.userIDX = userIDX;
	}
}
