/*
 * Public fields for one usage record, plus a toString that prints every field.
 */
package com.velnevel.fishhunter.data;

public class SonarUsageDataRow {

	public int pkSonarUsage;

	public int fkSonarUsage;

	public int fkUser;

	public String sonarVersion;

	public String sonarMacAddress;

	public double sonarStartTimestamp;

	public double sonarStopTimestamp;

	public int submissionStatus;

	public String sonarMode;

	public String sonarStatus;

	/**
	 * Prints one "name: value" pair per line with no trailing newline. Doubles use Java's default
	 * form, so a start time of 1.7e9 prints as 1.7E9, and null strings print as null.
	 */
	@Override
	public String toString() {
		return "pkSonarUsage: " + pkSonarUsage + "\nfkSonarUsage: "
				+ fkSonarUsage + "\nfkUser: " + fkUser + "\nsonarVersion: "
				+ sonarVersion + "\nsonarMacAddress: " + sonarMacAddress
				+ "\nsonarStartTimestamp: " + sonarStartTimestamp
				+ "\nsonarStopTimestamp: " + sonarStopTimestamp
				+ "\nsubmissionStatus: " + submissionStatus + "\nsonarMode: "
				+ sonarMode + "\nsonarStatus: " + sonarStatus;
	}
}
