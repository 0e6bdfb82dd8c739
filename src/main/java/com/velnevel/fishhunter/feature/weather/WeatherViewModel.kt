/*
 * Drives the weather screen through one MutableStateFlow of WeatherState. Both fetch paths set
 * isLoading and clear isError first, query WeatherRepository, then switch to the main thread. On
 * success they map the Weather through toViewState, where a null result sets the error flag and
 * keeps the previous view state. checkUnitsChanged reads preferences once and refetches only when
 * the shown data used other units, preferring the shown location name. The mapping helpers turn
 * the first forecast into today and the rest into the forecast list.
 */
package com.velnevel.fishhunter.feature.weather

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository
import com.velnevel.fishhunter.core.repository.WeatherRepository
import com.velnevel.fishhunter.core.service.LocationProvider
import com.velnevel.fishhunter.core.utils.DateTimeUtils
import com.velnevel.fishhunter.data.Weather
import dagger.hilt.android.lifecycle.HiltViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.rx3.asObservable
import timber.log.Timber

@HiltViewModel
class WeatherViewModel @Inject constructor(
    private val weatherRepository: WeatherRepository,
    private val locationProvider: LocationProvider,
    private val userPreferencesRepository: UserPreferencesRepository
) : BaseViewModel() {

    val state = MutableStateFlow(WeatherState())

    fun checkUnitsChanged() {
        safeLaunch {
            userPreferencesRepository.userPreferencesFlow.asObservable()
                .firstOrError()
                .filter {
                    // The result is empty, and nothing is refetched, when nothing is shown yet or
                    // the units already match.
                    state.value.viewState != null
                            && state.value.viewState?.units != it.units
                }.doOnSuccess {

                    // A null name falls back to the location-based fetch; an empty name reaches
                    // fetchWeatherInfoByName, which returns without fetching.
                    state.value.viewState?.locationName?.let { locationName ->
                        fetchWeatherInfoByName(locationName)
                    } ?: fetchWeatherInfo()

                }.subscribe()
        }
    }

    fun fetchWeatherInfo() {
        safeLaunch {
            state.value = state.value.copy(isLoading = true, isError = false)

            // Only the first location that yields a weather response is used; a failing or empty
            // source goes to the error handler.
            locationProvider.observeLocation
                .switchMapSingle {
                    weatherRepository.getWeatherByLatLng(it.lat, it.lng)
                }.firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val viewState = it.toViewState()
                    state.value = if (viewState == null) {
                        state.value.copy(isLoading = false, isError = true)
                    } else {
                        state.value.copy(viewState = viewState, isLoading = false, isError = false)
                    }

                }, { error ->
                    Timber.e(error)
                    state.value = state.value.copy(isLoading = false, isError = true)
                })
        }
    }

    fun fetchWeatherInfoByName(name: String) {
        // An empty name returns before touching the state, so isLoading stays as it was.
        if (name.isEmpty()) return
        safeLaunch {
            state.value = state.value.copy(isLoading = true, isError = false)

            weatherRepository.getWeatherByName(name)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val viewState = it.toViewState()
                    state.value = if (viewState == null) {
                        state.value.copy(isLoading = false, isError = true)
                    } else {
                        state.value.copy(viewState = viewState, isLoading = false, isError = false)
                    }

                }, { error ->
                    Timber.e(error)
                    state.value = state.value.copy(isLoading = false, isError = true)
                })
        }
    }

    fun dismissErrorDialog() {
        // Leaves isLoading and the last view state as they are.
        state.value = state.value.copy(isError = false)
    }
}

fun Weather.toViewState(): WeatherViewState? {
    // Returning null here guards the index below and tells callers to set the error flag.
    if (forecasts.isEmpty()) return null
    val todayAndWeek = forecasts.map { it.toWeatherCondition() }
    // With eight forecasts, today is the first one and the list holds the other seven.
    return WeatherViewState(
        locationName = locationName,
        today = todayAndWeek[0],
        forecasts = todayAndWeek.drop(1),
        units = units
    )
}

private fun Weather.Forecast.toWeatherCondition(): WeatherViewState.WeatherCondition {
    val dateString = DateTimeUtils.getDateTimeString(timestamp, "E").uppercase()
    // Exactly 800 is sunny; codes outside all ranges, such as 801 or 250, get the cloud icon.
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
    // The ranges share their ends and the first match wins, so 135 is east, 225 is south and 315
    // is west; below 45 or above 315 is north.
    val windDirectionRes = when (windDirection) {
        in 45..135 -> R.string.direction_east
        in 135..225 -> R.string.direction_south
        in 225..315 -> R.string.direction_west
        else -> R.string.direction_north
    }
    // The fraction is multiplied by 100: 0.456 becomes 45.6, rounds to 46, and shows as "46 %".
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
