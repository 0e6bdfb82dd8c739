/*
 * Groups one dated weather record: temperature range, degrees, clouds, speed and an image URL.
 */
package com.velnevel.fishhunter.data;

import java.util.Date;

public class WeatherInfo {

	public double minTemp = 0.0, maxTemp = 0.0;
	
	public int deg = 0;
	
	public Date weatheDate;
	
	public double clouds = 0.0, speed;
	
	public String dailyWeatherImageUrlString;
}
