/*
 * Hilt-injected view model that holds the species detail screen state and receives the fish
 * species repository.
 */
package com.velnevel.fishhunter.feature.speciesdetail

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnevel.fishhunter.core.base.BaseViewModel
import com.velnevel.fishhunter.core.repository.FishSpeciesRepository
import javax.inject.Inject
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
class SpeciesDetailViewModel @Inject constructor(
    private val repository: FishSpeciesRepository

) : BaseViewModel() {

    /**
     * Starts as Loading; Compose mutable state recomposes readers whenever Error or Success is
     * assigned.
     */
    var state by mutableStateOf<SpeciesDetailViewState>(SpeciesDetailViewState.Loading)
}
