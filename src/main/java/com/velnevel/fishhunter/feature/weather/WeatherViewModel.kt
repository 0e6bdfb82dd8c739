package com.velnevel.fishhunter.feature.weather

import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository
import com.velnevel.fishhunter.core.repository.WeatherRepository
import com.velnevel.fishhunter.core.service.LocationProvider
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.rx3.asObservable
import timber.log.Timber

class WeatherViewModel @Inject constructor(
    private val weatherRepository: WeatherRepository,
    private val locationProvider: LocationProvider,
    private val userPreferencesRepository: UserPreferencesRepository
) : BaseViewModel() {

    val state = MutableStateFlow(WeatherState())

    /**
     * Refetches only when a forecast is already shown and its units differ from the stored
     * preference. It takes one preference value, so later changes need another call.
     */
    fun checkUnitsChanged() {
        safeLaunch {
            userPreferencesRepository.userPreferencesFlow.asObservable()
                .firstOrError()
                .filter {
                    state.value.viewState != null
                            && state.value.viewState?.units != it.units
                }.doOnSuccess {

                    // A shown location name is reused so a searched place isn't swapped for the
                    // device location. An empty name fetches nothing and does not fall back.
                    state.value.viewState?.locationName?.let { locationName ->
                        fetchWeatherInfoByName(locationName)
                    } ?: fetchWeatherInfo()

                }.subscribe()
        }
    }

    fun fetchWeatherInfo() {
        safeLaunch {
            state.value = state.value.copy(isLoading = true, isError = false)

            // A new location drops the pending lookup for the previous one. Only the first weather
            // result is used.
            locationProvider.observeLocation
                .switchMapSingle {
                    weatherRepository.getWeatherByLatLng(it.lat, it.lng)
                }.firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val viewState = it.toViewState()
                    // A null mapping counts as an error and leaves the previous viewState.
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
        // Only "" is rejected; whitespace-only names still reach the repository.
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
        state.value = state.value.copy(isError = false)
    }
}
