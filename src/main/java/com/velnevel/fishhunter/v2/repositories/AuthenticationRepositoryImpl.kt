/*
 * Implements login, sign-up, password reset and local credential storage on top of the Retrofit
 * authentication service and a preferences helper. Most network methods subscribe on the IO
 * scheduler and deliver on the Android main thread. Facebook login first resolves an id and email,
 * either from the global user info or from a Graph "me" request. It then replaces the global
 * UserInfo with them and posts them with the fixed app id "102" and client "android". The save
 * methods write whatever the global user info and app data hold at call time to the database
 * helper kept in AppInstanceData.
 */
package com.velnevel.fishhunter.v2.repositories

import android.content.Context
import android.os.Bundle

import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.data.UserInfo
import com.velnevel.fishhunter.utils.AppsFlyerUtils
import com.velnevel.fishhunter.utils.Constants
import com.velnevel.fishhunter.v2.data.request.FacebookLoginRequest
import com.velnevel.fishhunter.v2.data.response.FacebookUserResponse
import com.velnevel.fishhunter.v2.data.response.LoginResponse
import com.velnevel.fishhunter.v2.data.response.SimpleResult
import com.velnevel.fishhunter.v2.network.AuthenticationService
import com.velnevel.fishhunter.v2.utils.sharepreference.PreferenceHelper
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.google.gson.Gson

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class AuthenticationRepositoryImpl(
    private val context: Context,
    private val authService: AuthenticationService,
    private val preferenceHelper: PreferenceHelper
) : AuthenticationRepository {

    companion object {
        // Key for storing email
        private const val KEY_EMAIL = "LOGIN_EMAIL"

        /**
         * Preference key for the saved password, written together with KEY_EMAIL by
         * saveCredentialsToLocal.
         */
        private const val KEY_PASSWORD = "LOGIN_PASSWORD"
    }

    /**
     * Builds a Single of the Facebook user and flatMaps it into the server login. Because of the
     * stored-user shortcut, accessToken may be null when both global fields are non-blank.
     */
    override fun loginWithFacebook(accessToken: AccessToken?): Single<LoginResponse> {

        return Single.create { emitter: SingleEmitter<FacebookUserResponse> ->
            val email = AppInstanceData.myUserInfo.email
            val facebookID = AppInstanceData.myUserInfo.facebookID

            // Shortcut: if the global email and Facebook id are both non-blank, the Graph call is
            // skipped. A blank value in either falls through to the token check.
            if (!email.isNullOrBlank() && !facebookID.isNullOrBlank() && !emitter.isDisposed) {
                emitter.onSuccess(FacebookUserResponse(id = facebookID, email = email))
                return@create
            }

            // Without stored data a token is required. A null token ends the Single with an error
            // instead of issuing a Graph request.
            if (accessToken == null && !emitter.isDisposed) {
                emitter.onError(Throwable("Login info is not completed"))
                return@create
            }

            // Access to facebook account
            val request = GraphRequest.newMeRequest(
                accessToken
            ) { jsonObject, response ->
                if (!emitter.isDisposed)
                    // Any Graph error becomes a generic Throwable, so the response's error details
                    // are not passed on.
                    if (response.error == null) {
                        // success
                        val user =
                            Gson().fromJson(
                                jsonObject.toString(),
                                FacebookUserResponse::class.java
                            )
                        // Gson parses the JSON object's text into FacebookUserResponse by field.
                        emitter.onSuccess(user)
                    } else {
                        emitter.onError(Throwable("Facebook Request Failed"))
                    }
            }

            // Set query parameters
            val parameters = Bundle()
            // Limits the Graph response to id and email, the only fields read later.
            parameters.putString("fields", "id, email")
            request.parameters = parameters
            // The request runs asynchronously, so the Single completes from the callback, not when
            // this block returns.
            request.executeAsync()
        }.observeOn(Schedulers.io())
            .flatMap { jsonObject ->
                val user = jsonObject
                Timber.d("Email: ${user.id} : ${user.email}")

                // Replaces the global user info with a new object holding only the Facebook id and
                // email. Any other fields set earlier are discarded.
                val mUserInfo = UserInfo()
                mUserInfo.facebookID = user.id
                mUserInfo.email = user.email
                AppInstanceData.myUserInfo = mUserInfo

                // The request model gathers the fixed app id, client name, app version, OS version
                // and the global registration id. The service accepts the registration id as null.
                val request = FacebookLoginRequest(
                    "102",
                    AppInstanceData.LATEST_FISHHUNTER_VERSION,
                    "android",
                    Constants.ClientOSVersion,
                    user.id,
                    user.email,
                    AppInstanceData.gcmRegistrationId
                )

                // The observeOn(io) above moves this mapping and network call off the thread the
                // Graph callback emits on. The later subscribeOn(io) affects where the create
                // block starts, and the final observeOn delivers on the main thread.
                authService.loginWithFacebook(
                    appId = request.appId,
                    versionName = request.versionName,
                    clientId = request.clientId,
                    osVersion = request.osVersion,
                    id = request.id,
                    email = request.email,
                    deviceToken = request.deviceToken
                )
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Performs the same server login as loginWithFacebook, but with the caller's id and email and
     * no Graph lookup. It also overwrites the global user info. Unlike the other network methods,
     * it applies no subscribeOn or observeOn.
     */
    override fun loginWithFacebookId(email: String, fbId: String): Single<LoginResponse> {
        Timber.d("Email: $fbId : $email")

        val mUserInfo = UserInfo()
        mUserInfo.facebookID = fbId
        mUserInfo.email = email
        AppInstanceData.myUserInfo = mUserInfo

        val request = FacebookLoginRequest(
            "102",
            AppInstanceData.LATEST_FISHHUNTER_VERSION,
            "android",
            Constants.ClientOSVersion,
            fbId,
            email,
            AppInstanceData.gcmRegistrationId
        )

        return authService.loginWithFacebook(
            appId = request.appId,
            versionName = request.versionName,
            clientId = request.clientId,
            osVersion = request.osVersion,
            id = request.id,
            email = email,
            deviceToken = request.deviceToken
        )
    }

    /**
     * Sends the same fixed app id, client and version fields as the Facebook path, with the global
     * registration id as the device token.
     */
    override fun loginWithEmail(email: String, password: String): Single<LoginResponse> {
        return authService.loginWithEmail(
            appId = "102",
            versionName = AppInstanceData.LATEST_FISHHUNTER_VERSION,
            clientId = "android",
            osVersion = Constants.ClientOSVersion,
            email = email,
            password = password,
            deviceToken = AppInstanceData.gcmRegistrationId
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Forwards the session id and email unchanged, with the same IO and main-thread scheduling.
     */
    override fun resetPassword(sessionId: String, email: String): Single<SimpleResult> {
        return authService.resetPassword(sessionId, email)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun signUpForNewUser(
        screenName: String,
        email: String,
        password: String
    ): Single<SimpleResult> {
        // The analytics event is recorded when this method is called, whether or not the returned
        // Single is later subscribed or succeeds.
        AppsFlyerUtils.trackSignupEvent(context, "email")

        // Only password is passed, so FbID stays null and is left out of the form.
        return authService.signUp(screenName = screenName, email = email, password = password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun signUpForFacebookUser(
        screenName: String,
        email: String,
        facebookId: String
    ): Single<SimpleResult> {
        // Tracked as "facebook" at call time, just like the email path.
        AppsFlyerUtils.trackSignupEvent(context, "facebook")

        // Password stays null here, so only FbID identifies the account.
        return authService.signUp(screenName = screenName, email = email, facebookId = facebookId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Persists the current global user info, such as the one set during Facebook login.
     */
    override fun saveUserInfoToLocal() {
        AppInstanceData.myFhDbHelper.updateUserData(AppInstanceData.myUserInfo)
    }

    /**
     * Persists the current global app data model through the same database helper.
     */
    override fun saveAppDataModelToLocal() {
        AppInstanceData.myFhDbHelper.updateAppDataFromModel(AppInstanceData.myAppData)
    }

    override fun getEmailFromLocal(): String {
        // A missing key yields an empty string, so callers cannot tell an unset value from a saved
        // empty one.
        return preferenceHelper.getString(KEY_EMAIL) ?: ""
    }

    override fun getPasswordFromLocal(): String {
        return preferenceHelper.getString(KEY_PASSWORD) ?: ""
    }

    /**
     * Overwrites both stored values. Passing empty strings stores empties rather than removing the
     * keys.
     */
    override fun saveCredentialsToLocal(email: String, password: String) {
        preferenceHelper[KEY_EMAIL] = email
        preferenceHelper[KEY_PASSWORD] = password
    }

}
