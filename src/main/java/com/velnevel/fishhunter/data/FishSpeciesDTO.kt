/*
 * A fish species record with a key, a name, and strings for a full-size picture and a thumbnail.
 */
package com.velnevel.fishhunter.data

data class FishSpeciesDTO(
    val pk_species: String,
    val species_name: String,
    val picture: String,
    val picture_thumb: String
)
