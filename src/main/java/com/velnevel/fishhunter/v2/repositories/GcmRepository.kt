/*
 * Declares sending a device's messaging registration id to the server as a Completable.
 */
package com.velnevel.fishhunter.v2.repositories

import io.reactivex.Completable

interface GcmRepository {
    /**
     * Send gcm token
     */
    fun sendGcmTokenToServer(deviceId: String, registrationId: String): Completable
}
