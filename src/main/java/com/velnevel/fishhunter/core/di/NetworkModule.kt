/*
 * Network bindings for the whole app: each service interface is bound to its Retrofit-backed
 * singleton, and one Json instance that skips unknown keys is shared as a singleton. The two
 * Retrofit services convert with Gson, so their responses are not decoded by this Json.
 */
package com.velnevel.fishhunter.core.di

import com.velnevel.fishhunter.core.network.FishHunterNetwork
import com.velnevel.fishhunter.core.network.FishHunterNetworkService
import com.velnevel.fishhunter.core.network.OpenWeatherNetwork
import com.velnevel.fishhunter.core.network.OpenWeatherService
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.serialization.json.Json

@Module
@InstallIn(SingletonComponent::class)
abstract class NetworkModule {

    @Binds
    abstract fun bindsFishHunterNetwork(network: FishHunterNetwork): FishHunterNetworkService

    @Binds
    abstract fun bindsOpenWeatherNetwork(network: OpenWeatherNetwork): OpenWeatherService

    companion object {
        /**
         * Responses carry more fields than the app reads, so unknown keys are skipped.
         */
        @Provides
        @Singleton
        fun providesNetworkJson(): Json = Json { ignoreUnknownKeys = true }
    }
}
