/*
 * Top bar parts of the species detail screen: a title from string resources and a back arrow.
 */
package com.velnevel.fishhunter.feature.speciesdetail

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velnevel.fishhunter.R

@Composable
internal fun SpeciesDetailTitle() {
    Text(text = stringResource(R.string.fish_species_detail_title))
}

@Composable
internal fun SpeciesDetailBackIcon() {
    // The content description is a fixed literal, while the title comes from string resources.
    Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back")
}
