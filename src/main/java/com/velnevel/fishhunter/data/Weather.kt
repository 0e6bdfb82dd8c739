/*
 * Holds a location's weather, with its name, units and a list of forecasts that share those units.
 */
package com.velnevel.fishhunter.data

data class Weather(
    val locationName: String,
    val units: Units,
    val forecasts: List<Forecast>,
) {
    /**
     * The condition and icon may be null, so a forecast can lack either.
     */
    data class Forecast(
        val timestamp: Long,
        val conditionId: Int?,
        val iconId: String?,
        val minTemp: Float,
        val maxTemp: Float,
        val windSpeed: Float,
        val windDirection: Int,
        val possibilityOfPrecipitation: Float,
    )
}
