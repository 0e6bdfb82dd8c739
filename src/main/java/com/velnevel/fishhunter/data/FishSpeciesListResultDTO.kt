/*
 * Pairs result and version strings with a list of FishSpeciesDTO entries.
 */
package com.velnevel.fishhunter.data

data class FishSpeciesListResultDTO(
    val result: String,
    val version_number: String,
    val species_data: List<FishSpeciesDTO>,
)
