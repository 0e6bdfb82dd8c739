/*
 * Fetches forecasts from the OpenWeather service by coordinates or by place name, in the user's
 * preferred units. Each call first reads one preferences value and sends its units, as the enum
 * constant name in lower case, with the request. It then passes the response and those same units
 * to toWeather, so the numbers and their unit label always match.
 */
package com.velnevel.fishhunter.core.repository

import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository
import com.velnevel.fishhunter.core.network.OpenWeatherService
import com.velnevel.fishhunter.data.Weather
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject
import kotlinx.coroutines.rx3.asFlowable

class WeatherRepository @Inject constructor(
    private val openWeatherService: OpenWeatherService,
    userPreferencesRepository: UserPreferencesRepository
) {
    /**
     * Emits the first preferences value from the flow, and fails with an error if the flow ends
     * without emitting one.
     */
    private val userPreferencesSingle = userPreferencesRepository.userPreferencesFlow.asFlowable().firstOrError()

    /**
     * subscribeOn puts both the preference read and the network request on the IO scheduler.
     */
    fun getWeatherByLatLng(lat: String, lng: String) : Single<Weather> =
        userPreferencesSingle.flatMap { userPreferences ->
            openWeatherService.getWeatherByLatLng(
                units = userPreferences.units.name.lowercase(),
                lat = lat,
                lng = lng
            ).map { it to userPreferences.units }
        }.subscribeOn(Schedulers.io()).map { it.first.toWeather(it.second) }

    fun getWeatherByName(name: String) =
        userPreferencesSingle.flatMap { userPreferences ->
            openWeatherService.getWeatherByLocation(
                units = userPreferences.units.name.lowercase(),
                location = name
            ).map { it to userPreferences.units }
        }.subscribeOn(Schedulers.io()).map { it.first.toWeather(it.second) }
}
