/*
 * Turns the user preferences flow into two screen-ready state flows, the paired sonar list and the
 * welcome modal flag, and writes the modal's dismissal back through the same repository.
 */
package com.velnevel.fishhunter.feature.sonar.sonarlist

import androidx.lifecycle.viewModelScope

import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository
import com.velnevel.fishhunter.data.PairedSonar

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SonarListViewModel @Inject constructor(
    private val userPreferencesRepository: UserPreferencesRepository
) : BaseViewModel() {

    /**
     * Upstream collection stops 5000 ms after the last collector leaves, so short gaps such as
     * rotation keep it running; before the first emission it holds an empty list.
     */
    val pairedSonarListStateFlow: StateFlow<List<PairedSonar>> =
        userPreferencesRepository.userPreferencesFlow.map { it.pairedSonars.toList() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts as false, so the modal stays hidden until preferences have been read.
     */
    val showWelcomeModalStateFlow: StateFlow<Boolean> =
        userPreferencesRepository.userPreferencesFlow.map { it.showWelcomeModal }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    fun disableWelcomeModal() {
        // The write runs in viewModelScope and is cancelled if the view model is cleared first.
        viewModelScope.launch {
            userPreferencesRepository.disableWelcomeScreen()
        }
    }
}
