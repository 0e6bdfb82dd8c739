package com.velnevel.fishhunter.v2.repositories

import com.velnevel.fishhunter.v2.data.response.LoginResponse
import com.velnevel.fishhunter.v2.data.response.SimpleResult
import com.facebook.AccessToken

import io.reactivex.Single

interface AuthenticationRepository {

    fun loginWithEmail(
        email: String,
        password: String
    ): Single<LoginResponse>

    /**
     * Uses the locally stored Facebook id and email when both are present,
     * otherwise queries the Facebook graph with the given access token.
     */
    fun loginWithFacebook(accessToken: AccessToken? = null): Single<LoginResponse>

    fun loginWithFacebookId(email: String, fbId: String): Single<LoginResponse>

    fun signUpForNewUser(
        screenName: String,
        email: String,
        password: String
    ): Single<SimpleResult>

    fun signUpForFacebookUser(
        screenName: String,
        email: String,
        facebookId: String
    ): Single<SimpleResult>

    fun resetPassword(sessionId: String, email: String): Single<SimpleResult>


    // save logic
    fun saveUserInfoToLocal()

    fun saveAppDataModelToLocal()

    fun getEmailFromLocal(): String

    fun getPasswordFromLocal(): String

    fun saveCredentialsToLocal(email: String, password: String)
}
