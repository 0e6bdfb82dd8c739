/*
 * Immutable snapshot of weather screen data plus loading and error flags.
 */
package com.velnevel.fishhunter.feature.weather

data class WeatherState(
    val viewState: WeatherViewState? = null,
    val isLoading: Boolean = false,
    val isError: Boolean = false
)
