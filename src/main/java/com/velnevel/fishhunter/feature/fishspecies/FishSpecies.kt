/*
 * Immutable value pairing a species' numeric id, name and thumbnail URL.
 */
package com.velnevel.fishhunter.feature.fishspecies

data class FishSpecies(
    val id: Int,
    val name: String,
    val thumbnailUrl: String,
)
