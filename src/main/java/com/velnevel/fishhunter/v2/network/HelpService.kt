/*
 * Declares one form-encoded POST that submits a support request with app, device, language and
 * issue details. It returns a Single of the server result.
 */
package com.velnevel.fishhunter.v2.network

import com.velnevel.fishhunter.v2.data.response.SimpleResult

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface HelpService {

    /**
     * All eight parameters are non-null strings, so every field is always sent. Callers must pass
     * empty strings rather than null.
     */
    @FormUrlEncoded
    @POST("FishHunterSupportSubmission")
    fun submitSupportForm(
        @Field("UserIDX") userIdx: String,
        @Field("app_version") appVersion: String,
        @Field("device_type") deviceType: String,
        @Field("os_version") osVersion: String,
        @Field("language") language: String,
        @Field("issue") issue: String,
        @Field("sonar_model") sonarModel: String,
        @Field("support_content") supportContent: String
    ): Single<SimpleResult>
}
