/*
 * Pairs a result string with exactly one species detail record.
 */
package com.velnevel.fishhunter.data

data class FishSpeciesDetailResultDTO(
    val result: String,
    val species_data: FishSpeciesDetailDTO,
)
