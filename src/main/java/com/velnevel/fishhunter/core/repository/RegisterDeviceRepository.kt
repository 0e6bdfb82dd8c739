package com.velnevel.fishhunter.core.repository

import android.content.Context
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository
import com.velnevel.fishhunter.core.network.FishHunterNetworkService
import com.velnevel.fishhunter.data.DeviceRegisterResult
import dagger.hilt.android.qualifiers.ApplicationContext
import io.reactivex.rxjava3.core.Single
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.rx3.asFlowable
import kotlinx.coroutines.rx3.rxSingle
import timber.log.Timber

@Singleton
class RegisterDeviceRepository @Inject constructor(
    @ApplicationContext val context: Context,
    val fishHunterNetworkService: FishHunterNetworkService,
    val userPreferencesRepository: UserPreferencesRepository
) {
    /**
     * Built once but cold: each subscription collects the flow again and takes its first value, so
     * every registerDevice call compares against the currently stored token.
     */
    private val userPreferencesSingle =
        userPreferencesRepository.userPreferencesFlow.asFlowable().firstOrError()

    fun registerDevice(token: String): Single<DeviceRegisterResult> =
        userPreferencesSingle
            .flatMap { preferences ->
                if (preferences.fcmToken != token) {
                    // The upload runs first; the local token save runs only after the server
                    // accepts the registration.
                    fishHunterNetworkService.registerDevice(
                            "Android",
                            UUID.randomUUID().toString(),
                            token,
                            context.getString(R.string.app_name),
                            "2.0.2",
                            ""
                    ).map { registration -> registration.toDomain() }
                        .flatMap { registration ->
                            if (registration.result) {
                                rxSingle {
                                    userPreferencesRepository.updateFcmToken(
                                        token
                                    )
                                }.map {
                                    Timber.d("FH: New token uploaded")
                                    registration
                                }
                            } else {
                                // A rejected registration passes through with result false and the
                                // stored token stays unchanged, so a later call with the same
                                // token tries again.
                                Single.just(registration)
                            }
                        }
                } else {
                    Timber.d("FH: No token update required")
                    Single.just(DeviceRegisterResult(result = true, errorMessage = null))
                }
            }
}
