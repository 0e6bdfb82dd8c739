/*
 * Lists the commands a login screen can receive: open the Facebook, email or sign-up flow, report
 * an invalid session or an error by resource id, or finish.
 */
package com.velnevel.fishhunter.v2.features.login.viewmodel

sealed class LoginActivityNavigator {

  object FacebookLogin : LoginActivityNavigator()

  object EmailLogin : LoginActivityNavigator()

  object InvalidSession : LoginActivityNavigator()

  data class SignUp(val email: String? = null) : LoginActivityNavigator()

  data class ErrorDialog(val errorMsgId: Int) : LoginActivityNavigator()

  object Finish : LoginActivityNavigator()

}
