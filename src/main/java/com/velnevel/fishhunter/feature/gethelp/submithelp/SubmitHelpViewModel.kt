/*
 * Sends a help form through the repository and exposes the outcome as Compose state, which moves
 * from Idle to Loading, then to Success or Failure when the repository's result arrives.
 */
package com.velnevel.fishhunter.feature.gethelp.submithelp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.repository.GetHelpRepository
import com.velnevel.fishhunter.data.HelpSubmissionRequest

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class SubmitHelpViewModel @Inject constructor(
    private val repository: GetHelpRepository
): BaseViewModel() {

    /**
     * Backed by mutableStateOf, so composables that read it recompose on each change; it starts as
     * Idle.
     */
    var state: ViewState by mutableStateOf(ViewState.Idle)

    fun submitHelpForm(request: HelpSubmissionRequest) {
        // Set before the request starts, so the UI shows Loading until one of the callbacks
        // replaces it.
        state = ViewState.Loading
        safeLaunch {
            // observeOn moves both callbacks to the main thread, where the state is written.
            repository.submitHelpForm(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        state = ViewState.Success
                    },
                    {
                        state = ViewState.Failure
                    })
        }
    }
}
