/*
 * Immutable data for displaying weather: a location name, today's conditions, a list of forecast
 * conditions and the units chosen for showing them.
 */
package com.velnevel.fishhunter.feature.weather

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.velnevel.fishhunter.data.Units

data class WeatherViewState(
    val locationName: String,
    val today: WeatherCondition,
    val forecasts: List<WeatherCondition>,
    val units: Units
) {
    /**
     * Temperatures and wind speed are whole numbers, while the date and precipitation are already
     * formatted as text.
     */
    data class WeatherCondition(
        val dateString: String,
        @DrawableRes val iconId: Int,
        val minTemperature: Int,
        val maxTemperature: Int,
        val windSpeed: Int,
        @StringRes val windDirectionRes: Int,
        val precipitation: String
    )
}
