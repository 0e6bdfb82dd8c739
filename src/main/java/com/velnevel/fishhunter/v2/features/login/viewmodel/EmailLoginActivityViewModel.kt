/*
 * Drives the email login screen: it validates the bound email and password, calls the
 * authentication repository, and reports each outcome to the screen as a navigator event while
 * toggling showLoader around every request. A successful login merges the response into the global
 * AppInstanceData user and app records, saves them through the repository, and ends with Finish.
 * Password reset follows the same pattern, but it first asks for confirmation through a
 * QuestionDialog whose positive action starts the request. Each subscription is added to the base
 * class's disposables.
 */
package com.velnevel.fishhunter.v2.features.login.viewmodel

import androidx.databinding.Bindable
import androidx.lifecycle.MutableLiveData

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.v2.data.mapFromLoginResponse
import com.velnevel.fishhunter.v2.data.mapFromUserData
import com.velnevel.fishhunter.v2.data.response.LoginResponse
import com.velnevel.fishhunter.v2.extension.errorMessageId
import com.velnevel.fishhunter.v2.extension.isValidEmail
import com.velnevel.fishhunter.v2.extension.isValidPassword
import com.velnevel.fishhunter.v2.features.base.BaseViewModel
import com.velnevel.fishhunter.v2.network.ApiException
import com.velnevel.fishhunter.v2.repositories.AuthenticationRepository
import com.velnevel.fishhunter.v2.utils.CrashlyticsHelper
import com.velnevel.fishhunter.v2.utils.checkAppVersion
import com.velnevel.fishhunter.v2.utils.lifecycle.SingleLiveEvent

import io.reactivex.rxkotlin.addTo

import timber.log.Timber

class EmailLoginActivityViewModel (
    private val loginRepo: AuthenticationRepository
): BaseViewModel() {

  val navigator = SingleLiveEvent<EmailLoginActivityNavigator>()
  val showLoader = MutableLiveData<Boolean>()

  @get:Bindable var email: String = ""
  @get:Bindable var password: String = ""

  /**
   * With both fields already filled it logs in straight away; otherwise it only preloads the
   * fields from the repository's stored values and waits for a button press.
   */
  fun initCheck() {
    when {
      email.isNotEmpty() && password.isNotEmpty() -> {
        loginBtnClick()
      }
      else -> {
        with (loginRepo) {
          email = getEmailFromLocal()
          password = getPasswordFromLocal()
        }
      }
    }
  }

  fun loginBtnClick() {
    Timber.d("Login Button Click")
    // Checks run in order, so an invalid email is reported and the password is not checked until
    // the email passes.
    when {
      !email.isValidEmail() -> {
        navigator.postValue(EmailLoginActivityNavigator.ErrorDialog(
            R.string.email_format_is_invalid
        ))
      }
      !password.isValidPassword() -> {
        navigator.postValue(EmailLoginActivityNavigator.ErrorDialog(
            R.string.password_must_be_6_to_20_characters
        ))
      }
      else -> {
        loginRepo.loginWithEmail(email, password)
            .doOnSubscribe {
              // Uses setValue, so subscription and termination must happen on the main thread;
              // doAfterTerminate hides the loader after both success and error.
              showLoader.value = true
            }
            .doAfterTerminate {
              showLoader.value = false
            }
            .subscribe({ loginResponse ->
              when (loginResponse.loginStatus) {
                // Status 1 means success, 0 is shown as a wrong email and password combination,
                // and any other value gets the same generic error as a failed request.
                1 -> {
                  loginSuccess(loginResponse)
                }
                0 -> {
                  navigator.postValue(EmailLoginActivityNavigator.ErrorDialog(
                      R.string.server_error_invalid_login_combo
                  ))
                }
                else -> {
                  navigator.postValue(EmailLoginActivityNavigator.ErrorDialog(
                      R.string.an_error_occurred_while_trying_to_login
                  ))
                }
              }
            }, {
              Timber.e(it)
              navigator.postValue(EmailLoginActivityNavigator.ErrorDialog(
                  R.string.an_error_occurred_while_trying_to_login
              ))
            })
            .addTo(disposables)
      }
    }
  }

  private fun loginSuccess(loginResponse: LoginResponse) {
    with (loginResponse) {
      checkAppVersion(latestVersion)

      // Merges the session key (empty when the response has none), status and user data into the
      // existing user record instead of replacing it.
      AppInstanceData.myUserInfo =
          mapFromUserData(AppInstanceData.myUserInfo, sessionkey ?: "", userStatus, userData)
      // The email this login sent is the account's, as the Facebook and legacy logins keep theirs.
      AppInstanceData.myUserInfo.email = email

      // Inside with, this is the login response itself, passed whole to build the app data.
      AppInstanceData.myAppData = mapFromLoginResponse(AppInstanceData.myAppData, 0, this)
          .apply {
            // Set this to true so we know the user is logged in
            isUserLoggedIn = true
          }

      // Credentials are stored only after a successful login, so initCheck later fills in the
      // email that last worked; the password is never stored.
      with (loginRepo) {
        saveUserInfoToLocal()
        saveAppDataModelToLocal()
        saveCredentialsToLocal(email, "")
      }

      CrashlyticsHelper.setUserInfo(AppInstanceData.myUserInfo)

      // Set synchronously, unlike the posted dialogs, and reached only after the records above
      // have been saved.
      navigator.value = EmailLoginActivityNavigator.Finish
    }
  }

  fun resetPasswordClick() {
    when {
      // Reset needs only a valid email; the password field is ignored.
      email.isValidEmail().not() -> {
        navigator.postValue(EmailLoginActivityNavigator.ErrorDialog(
            R.string.email_format_is_invalid
        ))
      }
      else -> {
        // No request is sent here; it starts only when the user accepts the dialog and its
        // positive action runs.
        navigator.postValue(
            EmailLoginActivityNavigator.QuestionDialog(
                R.string.reset_password_q,
                R.string.are_you_sure_you_want_to_reset_your_password_q,
                { _, _ ->
                  callResetPasswordApi()
                }
            )
        )
      }
    }
  }

  private fun callResetPasswordApi() {
    loginRepo.resetPassword("", email)
        .doOnSubscribe {
          showLoader.value = true
        }
        .doAfterTerminate {
          showLoader.value = false
        }.subscribe({
          Timber.d("Reset Password")
          navigator.postValue(
              EmailLoginActivityNavigator.SuccessDialog(
                  R.string.your_password_has_been_reset
              )
          )
        }, {
          Timber.e(it)

          // A server-supplied message is shown as text when present; any other failure is mapped
          // to a resource id through errorMessageId.
          if (it is ApiException && it.errorMessage != null) {
            navigator.postValue(EmailLoginActivityNavigator.ErrorMessageDialog(
                it.errorMessage
            ))
          } else {
            navigator.postValue(EmailLoginActivityNavigator.ErrorDialog(
                it.errorMessageId()
            ))
          }
        })
        .addTo(disposables)
  }

}
