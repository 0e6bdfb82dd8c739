/*
 * Holds three strings for a paired sonar behind plain getters and setters; each starts null, and
 * all three are written out when the object is serialized.
 */
package com.velnevel.fishhunter.data;

import java.io.Serializable;

public class PairedSonarData implements Serializable {

	/**
	 * An explicit version id stops Java serialization from computing one from the class shape, so
	 * older serialized copies stay loadable while fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String getSonarId() {
		return sonarId;
	}

	public void setSonarId(String sonarId) {
		this.sonarId = sonarId;
	}

	public String getSonarMacAddress() {
		return sonarMacAddress;
	}

	public void setSonarMacAddress(String sonarMacAddress) {
		this.sonarMacAddress = sonarMacAddress;
	}

	public String getSonarUserDefinedName() {
		return sonarUserDefinedName;
	}

	public void setSonarUserDefinedName(String sonarUserDefinedName) {
		this.sonarUserDefinedName = sonarUserDefinedName;
	}

	private String sonarId;
	private String sonarMacAddress;
	private String sonarUserDefinedName;
}
