/*
 * Lists the one-shot commands the email login view model sends its screen: dialogs given by string
 * resource id or by raw text, a confirmation dialog that carries its positive-button callback, and
 * Finish.
 */
package com.velnevel.fishhunter.v2.features.login.viewmodel

import android.content.DialogInterface

sealed class EmailLoginActivityNavigator {

  class QuestionDialog(
      val titleId: Int,
      val msgId: Int,
      val positiveAction: (DialogInterface, Int) -> Unit
  ) : EmailLoginActivityNavigator()

  class SuccessDialog(val successMsgId: Int) : EmailLoginActivityNavigator()

  class ErrorDialog(val errorMsgId: Int) : EmailLoginActivityNavigator()

  class ErrorMessageDialog(val errorMsg: String) : EmailLoginActivityNavigator()

  object Finish : EmailLoginActivityNavigator()

}
