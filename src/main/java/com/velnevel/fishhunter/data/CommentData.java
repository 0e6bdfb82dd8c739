package com.velnevel.fishhunter.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable, so userInfo must be serializable or null whenever a comment is written, including
 * inside a CatchData list.
 */
public class CommentData implements Serializable {
	private static final long serialVersionUID = 102L;

	public int pk_comment;// comment idx

	public int fk_commentor; // user idx
	public int fk_object; // user profile or catch idx

	public Date commentDate; // comment date created
	public String commentString; // comment string

	public int objectType; // 1 - profile, 2 - catch comment
	public int commentStatus; // 1 - live, 2 -deleted by commenter, 3 - deleted
								// by reporting owner because of abuse of spam

	public UserInfo userInfo;

}
