/*
 * Commands the support view model posts for its activity: pick-one dialogs with a callback,
 * messages given by resource id or string, a busy toggle, and finish.
 */
package com.velnevel.fishhunter.v2.features.help.viewmodel

sealed class HelpIssueActivityNavigator {
    class SelectionDialog(val titleId: Int, val itemsArrayId: Int,
        val selectedAction: (selectedItem: Int) -> Unit): HelpIssueActivityNavigator()

    data class MessageDialog(val titleId: Int, val messageId: Int): HelpIssueActivityNavigator()
    data class MessageStringDialog(val titleId: Int, val message: String): HelpIssueActivityNavigator()
    data class BusyFragment(val show: Boolean): HelpIssueActivityNavigator()
    object Finish: HelpIssueActivityNavigator()
}
