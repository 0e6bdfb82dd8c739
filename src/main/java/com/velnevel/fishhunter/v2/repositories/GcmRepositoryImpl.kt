/*
 * Forwards the device and registration ids to the registration endpoint. It subscribes on the IO
 * scheduler and delivers completion or error on the Android main thread.
 */
package com.velnevel.fishhunter.v2.repositories

import com.velnevel.fishhunter.v2.network.GcmService

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GcmRepositoryImpl(
    private val gcmService: GcmService
) : GcmRepository {

    override fun sendGcmTokenToServer(deviceId: String, registrationId: String): Completable {
        return gcmService.registerCloudMessaging(deviceId = deviceId, registrationId = registrationId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
