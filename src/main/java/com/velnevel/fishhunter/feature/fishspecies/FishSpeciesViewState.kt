/*
 * Closed set of screen states (Loading, Success with a SpeciesDetail list, or Error), which lets
 * when checks be exhaustive.
 */
package com.velnevel.fishhunter.feature.fishspecies

import com.velnevel.fishhunter.feature.speciesdetail.SpeciesDetail

sealed class FishSpeciesViewState {
    object Loading: FishSpeciesViewState()

    data class Success(
        val speciesList: List<SpeciesDetail>
    ): FishSpeciesViewState()

    object Error: FishSpeciesViewState()
}
