/*
 * Holds one help entry's subject, content, timestamp and type, set through setters that copy
 * values with no checks; the strings start null and the numbers zero.
 */
package com.velnevel.fishhunter.data;

public class SonarHelpData {

	String helpItemSubject;
	String helpItemContent;
	/**
	 * Kept as a double rather than a long or Date, so its unit and precision are whatever the
	 * caller stores.
	 */
	double creationTimestamp;
	int helpType;

	public String getHelpItemSubject() {
		return helpItemSubject;
	}

	public String getHelpItemContent() {
		return helpItemContent;
	}

	public double getCreationTimestamp() {
		return creationTimestamp;
	}

	public int getHelpType() {
		return helpType;
	}

	public void setHelpItemSubject(String helpItemSubject) {
		this.helpItemSubject = helpItemSubject;
	}

	public void setHelpItemContent(String helpItemContent) {
		this.helpItemContent = helpItemContent;
	}

	public void setCreationTimestamp(double creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setHelpType(int helpType) {
		this.helpType = helpType;
	}

}
