/*
 * The four singleton states a help submission passes through in SubmitHelpViewModel.
 */
package com.velnevel.fishhunter.feature.gethelp.submithelp

sealed class ViewState {
    object Idle: ViewState()
    object Loading: ViewState()
    object Success: ViewState()
    object Failure: ViewState()
}
