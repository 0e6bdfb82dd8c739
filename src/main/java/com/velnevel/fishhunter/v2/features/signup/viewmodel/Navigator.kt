/*
 * Defines the events the sign-up view model posts and the activity turns into navigation, dialogs
 * or a returned result.
 */
package com.velnevel.fishhunter.v2.features.signup.viewmodel

sealed class Navigator {
    object TermsConditions: Navigator()
    data class SignUpSucceed(
        val email: String,
        val password: String? = null,
        val facebookId: String? = null
    ): Navigator()
    data class ErrorDialog(val errorMsgId: Int): Navigator()
    data class ErrorMessageDialog(val errorMsg: String?): Navigator()
}
