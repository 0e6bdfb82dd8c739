/*
 * Four public numeric fields, each zero until assigned, with no range checks.
 */
package com.velnevel.fishhunter.data;

public class SinglePingData {
	
	public float waterTemperatureInCelsius;

	public float depthInMeters;

	public float batteryPercentage;

	public int rangeInt;

}
