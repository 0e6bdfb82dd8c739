/*
 * The closed set of detail screen states: loading, error, or success carrying the loaded species.
 */
package com.velnevel.fishhunter.feature.speciesdetail

sealed class SpeciesDetailViewState {

    object Error : SpeciesDetailViewState()

    object Loading : SpeciesDetailViewState()

    data class Success(val speciesDetail: SpeciesDetail) : SpeciesDetailViewState()

}
