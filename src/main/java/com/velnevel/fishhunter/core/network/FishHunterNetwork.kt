package com.velnevel.fishhunter.core.network

import com.velnevel.fishhunter.utils.Constants
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit implementation of FishHunterNetworkService against the API base URL of Constants.
 */
@Singleton
class FishHunterNetwork @Inject constructor() : FishHunterNetworkService by Retrofit.Builder()
    .baseUrl(Constants.BASE_URL)
    .addConverterFactory(GsonConverterFactory.create())
    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
    .build()
    .create(FishHunterNetworkService::class.java)
