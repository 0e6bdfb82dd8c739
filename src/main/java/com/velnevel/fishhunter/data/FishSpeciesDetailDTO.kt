/*
 * Holds one fish species' details as eight non-null strings, with equality, hashing and copy
 * generated by the data class.
 */
package com.velnevel.fishhunter.data

data class FishSpeciesDetailDTO(
    val pk_species: String,
    val species_name: String,
    val water_type: String,
    val species_group: String,
    val picture: String,
    val species_wiki_name: String,
    val species_habitat: String,
    val species_bait: String,
)
