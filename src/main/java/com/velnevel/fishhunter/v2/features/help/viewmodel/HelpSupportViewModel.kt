/*
 * Backs the support-request form: selector clicks post dialogs whose callbacks turn the picked
 * index into text, and the send click validates and submits through the repository. Every result
 * reaches the view only as a HelpIssueActivityNavigator value on navigator, so the activity must
 * observe it to show dialogs, the busy state or close.
 */
package com.velnevel.fishhunter.v2.features.help.viewmodel

import androidx.databinding.Bindable
import com.velnevel.fishhunter.BR
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.v2.extension.errorMessageId
import com.velnevel.fishhunter.v2.features.base.BaseViewModel
import com.velnevel.fishhunter.v2.network.ApiException
import com.velnevel.fishhunter.v2.repositories.HelpSupportRepository
import com.velnevel.fishhunter.v2.utils.lifecycle.SingleLiveEvent
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Both arrays are read by the index the dialog reports, so each must match its dialog's resource
 * array in order and length.
 */
class HelpSupportViewModel (
    private val issueArray: Array<String>,
    private val modelArray: Array<String>,
    private val helpRepo: HelpSupportRepository
) : BaseViewModel() {
    private val _navigator = SingleLiveEvent<HelpIssueActivityNavigator>()
    val navigator = _navigator

    @Bindable
    var issueDescription: String = ""

    @Bindable
    var selectedModel: String = ""

    @Bindable
    var selectedIssue: String = ""

    fun onIssueSelectorClick() {
        _navigator.value = HelpIssueActivityNavigator.SelectionDialog(
            R.string.choose_your_issue,
            R.array.issue_selection_items) {
                selectedIssue = issueArray[it]
                notifyPropertyChanged(BR.selectedIssue)
        }
    }

    fun onModelSelectorClick() {
        _navigator.value = HelpIssueActivityNavigator.SelectionDialog(
            R.string.choose_your_fishhunter_model,
            R.array.sonar_selection_items){
            // Index 0 stores an empty string rather than modelArray[0], so the first item means no
            // model; picking item 2 stores modelArray[2].
            selectedModel  = if (it == 0) "" else modelArray[it]
            notifyPropertyChanged(BR.selectedModel)
        }
    }

    fun onSendBtnClick() {
        // Checks stop at the first failure: a missing issue is reported before an empty
        // description, and the model is never required.
        when {
            selectedIssue.isEmpty() -> {
                _navigator.value = HelpIssueActivityNavigator.MessageDialog(R.string.error, R.string.you_must_select_an_issue)
            }
            // A description of only whitespace counts as empty; the trimmed text is also what gets
            // submitted.
            issueDescription.trim().isEmpty() -> {
                _navigator.value = HelpIssueActivityNavigator.MessageDialog(R.string.error, R.string.you_cannot_submit_empty_details)
            }
            else -> {
                submitSupportFormToServer()
            }
        }
    }

    private fun submitSupportFormToServer() = safeLaunch {
        // doOnSubscribe shows the busy state as the request starts and doAfterTerminate hides it
        // after success or error alike.
        helpRepo.submitSupportForm(
            selectedIssue, selectedModel, issueDescription.trim()
        ).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { _navigator.value = HelpIssueActivityNavigator.BusyFragment(true) }
            .doAfterTerminate { _navigator.value = HelpIssueActivityNavigator.BusyFragment(false) }
            .subscribe({
                _navigator.value = HelpIssueActivityNavigator.Finish
            }, {
                // An ApiException carrying a server message shows that text; without one, or for
                // any other error, errorMessageId gets the generic submit-failure string as
                // fallback.
                when (it) {
                    is ApiException -> it.errorMessage?.let { msg ->
                        _navigator.value = HelpIssueActivityNavigator.MessageStringDialog(R.string.error, msg)
                    } ?: run {
                        val messageId = it.errorMessageId(R.string.an_error_occurred_while_trying_to_submit_your_support_details)
                        _navigator.value = HelpIssueActivityNavigator.MessageDialog(R.string.error, messageId)
                    }
                    else -> {
                        val messageId = it.errorMessageId(R.string.an_error_occurred_while_trying_to_submit_your_support_details)
                        _navigator.value = HelpIssueActivityNavigator.MessageDialog(R.string.error, messageId)
                    }
                }

            })
    }
}
