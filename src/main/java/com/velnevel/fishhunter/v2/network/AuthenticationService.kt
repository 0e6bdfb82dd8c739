/*
 * Declares Retrofit form-encoded POST calls for email login, Facebook login, password reset and
 * sign-up. Each call returns an RxJava Single carrying the parsed server response.
 */
package com.velnevel.fishhunter.v2.network

import com.velnevel.fishhunter.v2.data.response.LoginResponse
import com.velnevel.fishhunter.v2.data.response.SimpleResult

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AuthenticationService {

    /**
     * Email login posts the credentials as "id" and "ps" to the same "sconnect" endpoint as
     * Facebook login. Here every field, including the device token, is non-null.
     */
    @FormUrlEncoded
    @POST("sconnect")
    fun loginWithEmail(
        @Field("AppID") appId: String,
        @Field("AppVersion") versionName: String,
        @Field("AppClientID") clientId: String,
        @Field("ClientOsVersion") osVersion: String,
        @Field("id") email: String,
        @Field("ps") password: String,
        @Field("DeviceTokenID") deviceToken: String
    ) : Single<LoginResponse>

    /**
     * Same endpoint as email login, but it sends FbID and FbEmail instead of credentials, and its
     * device token may be null.
     */
    @FormUrlEncoded
    @POST("sconnect")
    fun loginWithFacebook(
        @Field("AppID") appId: String,
        @Field("AppVersion") versionName: String,
        @Field("AppClientID") clientId: String,
        @Field("ClientOsVersion") osVersion: String,
        @Field("FbID") id: String,
        @Field("FbEmail") email: String,
        @Field("DeviceTokenID") deviceToken: String?
    ) : Single<LoginResponse>

    @FormUrlEncoded
    @POST("resetps")
    fun resetPassword(
        @Field("SessionID") sessionId: String,
        @Field("email") email: String
    ): Single<SimpleResult>

    /**
     * Password and FbID default to null, and Retrofit omits null form fields. Callers therefore
     * send whichever one applies and leave the other out.
     */
    @FormUrlEncoded
    @POST("signup")
    fun signUp(
        @Field("ScreenName") screenName: String,
        @Field("Email") email: String,
        @Field("Password") password: String? = null,
        @Field("FbID") facebookId: String? = null
    ): Single<SimpleResult>
}
