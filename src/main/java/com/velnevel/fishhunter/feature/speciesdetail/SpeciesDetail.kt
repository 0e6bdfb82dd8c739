/*
 * Holds one fish species' details, mapped from JSON keys through the Gson names, and derives a
 * thumbnail URL from the picture URL. A null, blank or underscore-free picture URL yields a null
 * thumbnail.
 */
package com.velnevel.fishhunter.feature.speciesdetail

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class SpeciesDetail (
    @SerializedName("pk_species") val id: Int,
    @SerializedName("species_name") val name: String,
    @SerializedName("water_type") val waterType: String,
    @SerializedName("species_group") val group: String,
    @SerializedName("picture") val imageUrl: String?,
    @SerializedName("species_wiki_name") val wikiName: String,
    @SerializedName("species_habitat") val habitat: String,
    @SerializedName("species_bait") val bait: String
){
    val thumbnailUrl
        get() : String? {
            imageUrl?.let {
                if(it.isNotBlank()){
                    // Only the first underscore counts: "pike_12.jpg" splits at index 4 and
                    // becomes "pike_thumb_12.jpg", keeping the underscore after the inserted
                    // "_thumb".
                    val index = it.indexOf(string = "_")
                    if (index < 0) return null
                    val thumbnail = it.substring(
                        startIndex = 0, endIndex = index
                    ) + "_thumb" + it.substring(
                        startIndex = index
                    )
                    return thumbnail
                }
            }
            return null
        }
}
