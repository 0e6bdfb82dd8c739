/*
 * Runs the login screen. Button clicks and Facebook login results become one-shot navigation
 * events on navigator, and isInProgress tracks whether a login request is running. Both Facebook
 * login paths share one result observer, which maps loginStatus codes to success, sign-up or an
 * error dialog. On success, the global AppInstanceData user and app state is rebuilt from the
 * response, saved through the repository, and only then is Finish emitted.
 */
package com.velnevel.fishhunter.v2.features.login.viewmodel

import androidx.lifecycle.MutableLiveData
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.data.mapFromLoginResponse
import com.velnevel.fishhunter.v2.data.mapFromUserData
import com.velnevel.fishhunter.v2.data.response.LoginResponse
import com.velnevel.fishhunter.v2.extension.default_
import com.velnevel.fishhunter.v2.features.base.BaseViewModel
import com.velnevel.fishhunter.v2.repositories.AuthenticationRepository
import com.velnevel.fishhunter.v2.utils.CrashlyticsHelper
import com.velnevel.fishhunter.v2.utils.checkAppVersion
import com.velnevel.fishhunter.v2.utils.lifecycle.SingleLiveEvent
import com.facebook.AccessToken
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

class LoginActivityViewModel(
        private val loginRepo: AuthenticationRepository,
        private val isInvalidSession: Boolean
): BaseViewModel() {
    
    // region NAVIGATION
    val navigator = SingleLiveEvent<LoginActivityNavigator>()
    // endregion
    
    // region OBSERVABLES
    val isInProgress = MutableLiveData<Boolean>().default_(false)
    // endregion
    
    // region FLOW
    fun initCheck() {
        // For an invalid session, the logged-in flag and session ID are cleared and each is saved
        // before InvalidSession is posted, so stored state is already logged out when the screen
        // reacts.
        if (isInvalidSession) {
            AppInstanceData.myAppData.isUserLoggedIn = false
            loginRepo.saveAppDataModelToLocal()
            AppInstanceData.myUserInfo.userSessionID = ""
            loginRepo.saveUserInfoToLocal()
            navigator.postValue(LoginActivityNavigator.InvalidSession)
        }
    }
    
    /**
     * A new observer is built for every request because a disposable observer serves a single
     * subscription.
     */
    private fun getFacebookLoginCallback() = object: DisposableSingleObserver<LoginResponse>() {
        override fun onSuccess(loginResponse: LoginResponse) {
            // Statuses 1 and 3 log in. Status 2 goes to sign-up with the email currently held in
            // myUserInfo. Statuses 0 and 4 show their own error texts, and any other code shows
            // the generic login error.
            when (loginResponse.loginStatus) {
                0 -> navigator.postValue(LoginActivityNavigator.ErrorDialog(R.string.server_error_invalid_login_combo))
                1, 3 -> loginSuccess(loginResponse)
                2 -> navigator.postValue(LoginActivityNavigator.SignUp(AppInstanceData.myUserInfo.email))
                4 -> navigator.postValue(LoginActivityNavigator.ErrorDialog(R.string.an_error_occurred_while_trying_to_signup_with_your_facebook_account_you_have_an_account_with_the_same_facebook_id_but_a_different_email_address))
                else -> navigator.postValue(LoginActivityNavigator.ErrorDialog(R.string.an_error_occurred_while_trying_to_login))
            }
        }
    
        override fun onError(e: Throwable) {
            Timber.e(e, "Failed to login by using Facebook")
            // Unlike onSuccess, which posts, this sets value directly, which LiveData allows only
            // on the main thread.
            navigator.value = LoginActivityNavigator.ErrorDialog(R.string.an_error_occurred_while_trying_to_login)
        }
    }
    
    fun getFacebookUserData(accessToken: AccessToken?) {
        // A null token returns quietly, with no progress change and no error event.
        if (accessToken == null) return
        
        // isInProgress is true from subscription until the Single ends either way, and
        // doAfterTerminate clears it only after the callback has run.
        loginRepo.loginWithFacebook(accessToken)
                .doOnSubscribe { isInProgress.value = true }
                .doAfterTerminate { isInProgress.value = false }
                .subscribeWith(getFacebookLoginCallback())
                .addTo(disposables)
    }
    
    /**
     * Same pipeline and result handling as the token path, but it identifies the user by email and
     * Facebook ID.
     */
    fun loginWithFbId(email: String, fbId: String) {
        loginRepo.loginWithFacebookId(email, fbId)
                .doOnSubscribe { isInProgress.value = true }
                .doAfterTerminate { isInProgress.value = false }
                .subscribeWith(getFacebookLoginCallback())
                .addTo(disposables)
    }
    
    private fun loginSuccess(loginResponse: LoginResponse) {
        checkAppVersion(loginResponse.latestVersion)
        
        // A missing session key becomes an empty string, and the new user info is built from the
        // previous one plus the response.
        AppInstanceData.myUserInfo = mapFromUserData(
                AppInstanceData.myUserInfo,
                loginResponse.sessionkey ?: "",
                loginResponse.userStatus,
                loginResponse.userData
        )
        
        // App data is rebuilt from the response and marked logged in before anything is saved.
        AppInstanceData.myAppData = mapFromLoginResponse(
                AppInstanceData.myAppData,
                1,
                loginResponse
        ).apply { isUserLoggedIn = true }
        
        // Saving follows both replacements so the stored copies match the new globals. Credentials
        // are saved with the email and an empty second argument.
        loginRepo.saveUserInfoToLocal()
        loginRepo.saveAppDataModelToLocal()
        loginRepo.saveCredentialsToLocal(AppInstanceData.myUserInfo.email, "")

        CrashlyticsHelper.setUserInfo(AppInstanceData.myUserInfo)
        
        // Finish comes last, after persistence and crash-report user info are set.
        navigator.value = LoginActivityNavigator.Finish
    }
    
    fun onFacebookLoginBtnClick() {
        Timber.d("onFacebookLoginBtnClick")
        // The click handlers only log and emit a navigation event; none of them starts a request.
        navigator.value = LoginActivityNavigator.FacebookLogin
    }
    
    fun onEmailLoginBtnClick() {
        Timber.d("onEmailLoginBtnClick")
        navigator.value = LoginActivityNavigator.EmailLogin
    }
    
    fun onSignUpBtnClick() {
        Timber.d("onSignUpBtnClick")
        // SignUp is sent with no email here, unlike the status 2 path.
        navigator.value = LoginActivityNavigator.SignUp()
    }
    // endregion
}
