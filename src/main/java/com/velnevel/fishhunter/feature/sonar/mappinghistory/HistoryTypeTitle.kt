/*
 * Maps the history type to its localized title string and shows it as text.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.velnevel.fishhunter.R

/**
 * History type title
 */
internal class HistoryTypeTitle(private val historyType: MappingHistoryType) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The when covers every enum value without an else, so a new MappingHistoryType will not
        // compile until it gets a title resource here.
        val textId = when(historyType) {
            MappingHistoryType.BOTTOM_MAPPING -> R.string.sonar_view_bottom_mapping
            MappingHistoryType.BATHYMETRIC_MAP -> R.string.sonar_view_bathymetric_map
        }
        Text(text = stringResource(textId))
    }
}
