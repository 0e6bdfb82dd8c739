/*
 * Hilt-injected view model that holds Compose-observable state for the species screen: a view
 * state and a search query string, with the repository supplied through the constructor.
 */
package com.velnevel.fishhunter.feature.fishspecies

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.repository.FishSpeciesRepository

import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class FishSpeciesViewModel @Inject constructor(
    private val repository: FishSpeciesRepository
): BaseViewModel() {
    /**
     * Backed by mutableStateOf through property delegation, so composables reading state recompose
     * whenever it is reassigned; it starts as Loading.
     */
    var state: FishSpeciesViewState by mutableStateOf<FishSpeciesViewState>(FishSpeciesViewState.Loading)

    /**
     * Exposed as the MutableState object itself, so callers read and write its value directly.
     */
    val queryText: MutableState<String> = mutableStateOf("")
}
