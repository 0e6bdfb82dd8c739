/*
 * Maps species DTOs to the domain types, converting the primary key with toInt and prefixing image
 * paths with a shared base address.
 */
@file:JvmName("FishSpeciesRepositoryKt")

package com.velnevel.fishhunter.core.repository

import com.velnevel.fishhunter.data.FishSpeciesDTO
import com.velnevel.fishhunter.data.FishSpeciesDetailDTO
import com.velnevel.fishhunter.feature.fishspecies.FishSpecies
import com.velnevel.fishhunter.feature.speciesdetail.SpeciesDetail
import com.velnevel.fishhunter.utils.Constants

/**
 * Plain concatenation: a picture value of "a.jpg" becomes this prefix followed directly by
 * "a.jpg", with no separator added.
 */
private val REMOTE_IMAGE_PREFIX = Constants.SP_IMAGES_URL

internal fun FishSpeciesDTO.toFishSpecies(): FishSpecies {
    return FishSpecies(
        id = pk_species.toInt(),
        name = species_name,
        thumbnailUrl = REMOTE_IMAGE_PREFIX + picture_thumb
    )
}

/**
 * The detail mapping copies the text fields unchanged and derives only id and imageUrl.
 */
internal fun FishSpeciesDetailDTO.toSpeciesDetail(): SpeciesDetail {
    return SpeciesDetail(
        id = pk_species.toInt(),
        name = species_name,
        waterType = water_type,
        group = species_group,
        imageUrl = REMOTE_IMAGE_PREFIX + picture,
        wikiName = species_wiki_name,
        habitat = species_habitat,
        bait = species_bait
    )
}
