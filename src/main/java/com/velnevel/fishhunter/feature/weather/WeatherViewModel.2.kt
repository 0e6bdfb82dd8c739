package com.velnevel.fishhunter.feature.weather

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.utils.DateTimeUtils
import com.velnevel.fishhunter.data.Weather
import kotlin.math.roundToInt

fun Weather.toViewState(): WeatherViewState? {
    // Today is index 0, so an empty list gives no state instead of throwing.
    if (forecasts.isEmpty()) return null
    val todayAndWeek = forecasts.map { it.toWeatherCondition() }
    return WeatherViewState(
        locationName = locationName,
        today = todayAndWeek[0],
        forecasts = todayAndWeek.drop(1),
        units = units
    )
}

private fun Weather.Forecast.toWeatherCondition(): WeatherViewState.WeatherCondition {
    val dateString = DateTimeUtils.getDateTimeString(timestamp, "E").uppercase()
    // Unlisted codes, including any above 800, get the cloud icon.
    val iconId = when (conditionId) {
        in 200..232 -> R.drawable.thunderstorm_weather_icon
        in 300..321 -> R.drawable.drizzle_weather_icon
        in 500..531 -> R.drawable.rain_weather_icon
        in 600..622 -> R.drawable.snow_weather_icon
        in 701..781 -> R.drawable.fog_weather_icon
        800 -> R.drawable.sunny_weather_icon
        else -> R.drawable.cloud_weather_icon
    }
    val minTemperature = minTemp.roundToInt()
    val maxTemperature = maxTemp.roundToInt()
    val windSpeed = windSpeed.roundToInt()
    // Branches overlap at boundaries; the first match wins, so 135 is east and 225 south. Outside
    // 45..315 is north.
    val windDirectionRes = when (windDirection) {
        in 45..135 -> R.string.direction_east
        in 135..225 -> R.string.direction_south
        in 225..315 -> R.string.direction_west
        else -> R.string.direction_north
    }
    // Treats the value as a 0..1 fraction: 0.374 becomes "37 %".
    val precipitation = "${(possibilityOfPrecipitation * 100).roundToInt()} %"

    return WeatherViewState.WeatherCondition(
        dateString = dateString,
        iconId = iconId,
        minTemperature = minTemperature,
        maxTemperature = maxTemperature,
        windSpeed = windSpeed,
        windDirectionRes = windDirectionRes,
        precipitation = precipitation
    )
}
