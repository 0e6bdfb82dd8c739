/*
 * Pairs a sonar's display name with its MAC address string; both are set and read through plain
 * accessors.
 */
package com.velnevel.fishhunter.data;

public class ConnectedSonarData {

	private String sonarName;
	private String sonarMacAddress;// sonar id
	
	
	public String getSonarName() {
		return sonarName;
	}
	public void setSonarName(String sonarName) {
		this.sonarName = sonarName;
	}
	public String getSonarMacAddress() {
		return sonarMacAddress;
	}
	public void setSonarMacAddress(String sonarMacAddress) {
		this.sonarMacAddress = sonarMacAddress;
	}

}
