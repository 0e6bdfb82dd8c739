/*
 * Turns a weather DTO into the app's Weather model, tagged with the given units.
 */
@file:JvmName("WeatherRepositoryKt")

package com.velnevel.fishhunter.core.repository

import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.data.Weather
import com.velnevel.fishhunter.data.WeatherDTO

internal fun WeatherDTO.toWeather(units: Units) : Weather {
    // The place label joins city and country, so "Oslo" and "NO" become "Oslo, NO".
    return with(city){ Weather("$name, $country", units, list.toForecasts()) }
}

private fun List<WeatherDTO.ForecastDTO>.toForecasts() : List<Weather.Forecast> {
    return map { dto ->
        dto.weather.firstOrNull().run {
            // Id and icon come from the first condition entry and are null when that list is
            // empty.
            Weather.Forecast(dto.dt, this?.id, this?.icon, dto.temp.min.toFloat(), dto.temp.max.toFloat(), dto.speed.toFloat(), dto.deg, dto.pop.toFloat())
        }
    }
}
