package com.velnevel.fishhunter.core.network

import com.velnevel.fishhunter.utils.Constants
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit implementation of OpenWeatherService; the weather API lives under "data/2.5/" of the
 * server URL of Constants.
 */
@Singleton
class OpenWeatherNetwork @Inject constructor() : OpenWeatherService by Retrofit.Builder()
    .baseUrl(Constants.SERVER_URL + "data/2.5/")
    .addConverterFactory(GsonConverterFactory.create())
    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
    .build()
    .create(OpenWeatherService::class.java)
