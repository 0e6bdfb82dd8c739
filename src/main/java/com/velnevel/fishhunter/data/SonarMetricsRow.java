/*
 * Public fields for one metrics record; the timestamp is a double and the strings start null.
 */
package com.velnevel.fishhunter.data;

public class SonarMetricsRow {

	public int pkSonarMetrics;

	public int fkSonarMetrics;

	public int fkUser;

	public String sonarVersion;

	public String sonarMacAddress;

	public double creationTimestamp;

	public String sonarItem;

	public String sonarStatus;

	public float sonarValue;

	public int submissionStatus;

}
