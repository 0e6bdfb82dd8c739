package com.velnevel.fishhunter.core.network

import com.velnevel.fishhunter.data.WeatherDTO
import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Six-day daily forecast of the weather service, by coordinates or by place name.
 */
interface OpenWeatherService {

    @GET("forecast/daily?cnt=6&mode=json")
    fun getWeatherByLatLng(
        @Query("units") units: String,
        @Query("lat") lat: String,
        @Query("lon") lng: String
    ): Single<WeatherDTO>

    @GET("forecast/daily?cnt=6&mode=json")
    fun getWeatherByLocation(
        @Query("units") units: String,
        @Query("q") location: String
    ): Single<WeatherDTO>
}
