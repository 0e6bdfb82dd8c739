/*
 * Holds the sign-up form state and runs sign-up. On each button click it checks the bindable
 * fields in a fixed order and posts an ErrorDialog for the first failure. If every check passes,
 * it calls the repository for either password or Facebook sign-up, depending on whether a preset
 * email was given. The request sets isInProgress while it runs, and its single result becomes a
 * SignUpSucceed event or an error event on navigator.
 */
package com.velnevel.fishhunter.v2.features.signup.viewmodel

import androidx.databinding.Bindable
import androidx.lifecycle.MutableLiveData
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.data.response.SimpleResult
import com.velnevel.fishhunter.v2.extension.default_
import com.velnevel.fishhunter.v2.extension.errorMessageId
import com.velnevel.fishhunter.v2.extension.isValidEmail
import com.velnevel.fishhunter.v2.features.base.BaseViewModel
import com.velnevel.fishhunter.v2.network.ApiException
import com.velnevel.fishhunter.v2.repositories.AuthenticationRepository
import com.velnevel.fishhunter.v2.utils.lifecycle.SingleLiveEvent
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

class SignUpActivityViewModel(
    private val loginRepo: AuthenticationRepository,
    defaultEmail: String?
) : BaseViewModel() {

    val navigator = SingleLiveEvent<Navigator>()
    val isInProgress = MutableLiveData<Boolean>().default_(false)

    @Bindable
    var firstName: String = ""

    @Bindable
    var lastName: String = ""

    @Bindable
    var username: String = ""

    @Bindable
    var email: String = defaultEmail ?: ""

    @Bindable
    var password: String = ""

    @Bindable
    var confirmedPassword: String = ""

    // Without a preset email the user signs up with email and password, otherwise with Facebook
    @get:Bindable
    val isSignUpWithEmail: Boolean = defaultEmail == null

    fun onTermsConditionsClick() {
        navigator.value = Navigator.TermsConditions
    }

    /**
     * The Facebook path checks only the username. The email is sent as it stands.
     */
    fun signUpBtnClick() {
        if (isSignUpWithEmail) {
            if (!checkIfCompleted()) return
            signUpWithPassword()
        } else {
            if (!checkIfUsernameCompleted()) return
            signUpWithFacebookId()
        }
    }

    private fun checkIfUsernameCompleted(): Boolean {
        if (username.length < 3) {
            navigator.value =
                Navigator.ErrorDialog(R.string.sonar_signup_username_must_be_at_least_3_characters)
            return false
        }
        return true
    }

    /**
     * The checks stop at the first failure, so each click shows one dialog. For example, username
     * "ab" with a malformed email reports only the username error.
     */
    private fun checkIfCompleted(): Boolean {
        if (!checkIfUsernameCompleted()) return false
        if (!email.isValidEmail()) {
            navigator.value = Navigator.ErrorDialog(R.string.email_format_is_invalid)
            return false
        }
        // "abcde" fails this check; "abcdef" passes and goes on to the match check.
        if (password.length < 6) {
            navigator.value =
                Navigator.ErrorDialog(R.string.password_must_be_at_least_six_characters)
            return false
        }

        if (password != confirmedPassword) {
            navigator.value =
                Navigator.ErrorDialog(R.string.passwords_do_not_match)
            return false
        }
        return true
    }

    /**
     * isInProgress is set true on subscribe and false after either success or error. The
     * subscription is added to the base view model's disposables.
     */
    private fun signUpWithPassword() {
        loginRepo.signUpForNewUser(username, email, password)
            .doOnSubscribe { isInProgress.value = true }
            .doAfterTerminate { isInProgress.value = false }
            .subscribeWith(getSignUpObserver())
            .addTo(disposables)
    }

    private fun signUpWithFacebookId() {
        // The Facebook id is read from the shared AppInstanceData user info at call time.
        loginRepo.signUpForFacebookUser(username, email, AppInstanceData.myUserInfo.facebookID)
            .doOnSubscribe { isInProgress.value = true }
            .doAfterTerminate { isInProgress.value = false }
            .subscribeWith(getSignUpObserver())
            .addTo(disposables)
    }

    private fun getSignUpObserver(): DisposableSingleObserver<SimpleResult> {
        return object : DisposableSingleObserver<SimpleResult>() {
            /**
             * The result's content is ignored. The mode chooses whether the password or the
             * Facebook id goes back with the email.
             */
            override fun onSuccess(result: SimpleResult) {
                navigator.value = if (isSignUpWithEmail) {
                    Navigator.SignUpSucceed(email = email, password = password)
                } else {
                    Navigator.SignUpSucceed(email = email, facebookId = AppInstanceData.myUserInfo.facebookID)
                }
            }
            /**
             * An ApiException carries its own server message, which may be null. Any other error
             * maps to a resource id, with the generic sign-up error string as the default.
             */
            override fun onError(e: Throwable) {
                Timber.e(e)
                navigator.value =
                    if (e is ApiException) Navigator.ErrorMessageDialog(e.errorMessage)
                    else Navigator.ErrorDialog(e.errorMessageId(R.string.an_error_occurred_while_signing_up_for_fishhunter))
            }

        }
    }
}
