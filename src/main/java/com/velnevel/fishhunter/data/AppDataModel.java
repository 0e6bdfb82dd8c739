/*
 * Serializable bean holding a login type and login status, a weather location name with
 * coordinates, baits and species version numbers, an image hosting URL, a token string and a
 * latest-version string. There is no constructor and no validation, so every field keeps its type
 * default until a setter runs.
 */
package com.velnevel.fishhunter.data;

import java.io.Serializable;

public class AppDataModel implements Serializable {

	private int lastLoginType;
	private boolean isUserLoggedIn;
	private String weatherLocationName;
	/**
	 * Coordinates are stored as floats, so they carry less precision than the double values in the
	 * LatLng type used elsewhere in this program.
	 */
	private float weatherLocationLon;
	private float weatherLocationLat;
	
	/**
	 * Both start at 0, like the other int field, so an unset version reads as 0.
	 */
	private int baitsVersion;
	private int speciesVersion;
	
	private String imageHostingUrl;
	private String apnsTokenID;

	private String latestVersion;
	
	public int getBaitsVersion() {
		return baitsVersion;
	}

	public void setBaitsVersion(int baitsVersion) {
		this.baitsVersion = baitsVersion;
	}

	public int getSpeciesVersion() {
		return speciesVersion;
	}

	public void setSpeciesVersion(int speciesVersion) {
		this.speciesVersion = speciesVersion;
	}

	
	public int getLastLoginType() {
		return lastLoginType;
	}
	public void setLastLoginType(int lastLoginType) {
		this.lastLoginType = lastLoginType;
	}
	
	
	
	public boolean getIsUserLoggedIn() {
		return isUserLoggedIn;
	}
	public void setIsUserLoggedIn(boolean isUserLoggedIn) {
		this.isUserLoggedIn = isUserLoggedIn;
	}
	
	
	public String getWeatherLocationName() {
		return weatherLocationName;
	}
	public void setWeatherLocationName(String weatherLocationName) {
		this.weatherLocationName = weatherLocationName;
	}
	
	
	public float getWeatherLocationLon() {
		return weatherLocationLon;
	}
	public void setWeatherLocationLon(float weatherLocationLon) {
		this.weatherLocationLon = weatherLocationLon;
	}
	
	
	public float getWeatherLocationLat() {
		return weatherLocationLat;
	}
	public void setWeatherLocationLat(float weatherLocationLat) {
		this.weatherLocationLat = weatherLocationLat;
	}
	
	
	public String getImageHostingUrl() {
		return imageHostingUrl;
	}
	public void setImageHostingUrl(String imageHostingUrl) {
		this.imageHostingUrl = imageHostingUrl;
	}
	
	public String getApnsTokenID() {
		return apnsTokenID;
	}
	public void setApnsTokenID(String apnsTokenID) {
		this.apnsTokenID = apnsTokenID;
	}
	
	public String getLatestVersion() {
		return latestVersion;
	}
	/**
	 * Unlike the other setters, this one returns the value just stored, so a caller can assign it
	 * and use it in one expression.
	 */
	public String setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
		return this.latestVersion;
	}
	
	@Override
	public String toString() {
		// Prints every field, putting each one after the first on its own line; null strings print
		// as null.
		return "AppDataModel [lastLoginType=" + lastLoginType + "\n isUserLoggedIn=" + isUserLoggedIn
				+ "\n weatherLocationName=" + weatherLocationName
				+ "\n weatherLocationLon=" + weatherLocationLon + "\n weatherLocationLat=" + weatherLocationLat
				+ "\n baitsVersion=" + baitsVersion + "\n speciesVersion=" + speciesVersion + "\n imageHostingUrl="
				+ imageHostingUrl + "\n apnsTokenID=" + apnsTokenID + "\n latestVersion=" + latestVersion + "]";
	}
	
	
}
