/*
 * Posts a device id and a messaging registration id as form fields. The Completable reports only
 * success or failure and carries no response body.
 */
package com.velnevel.fishhunter.v2.network

import io.reactivex.Completable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface GcmService {

    @FormUrlEncoded
    @POST("c2dm/register.php")
    fun registerCloudMessaging(
        @Field("DeviceID") deviceId: String,
        @Field("RegistrationID") registrationId: String
    ): Completable
}
