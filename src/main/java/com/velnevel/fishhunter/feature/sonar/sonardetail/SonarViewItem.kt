/*
 * Draws one cell of a lazy grid that lists the views a paired sonar offers. The cell index selects
 * a view from the sonar type's availableViews. Whether live sonar is disconnected decides if the
 * card is enabled, which sets its click handling, opacity and background colour together. A click
 * passes the sonar, the view and both callbacks to openSonarView.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velnevel.fishhunter.data.PairedSonar
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryType
import com.velnevel.fishhunter.ui.theme.Spacings

internal class SonarViewItem(
    private val sonar: PairedSonar,
    private val notConnectSonarInLive: Boolean,
    private val onMappingViewClick: (MappingHistoryType) -> Unit,
    private val onSonarViewClick: (SonarMode, SonarView) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) = with(scope) {
        val sonarView: SonarView = sonar.device.sonarType.availableViews[index]
        // Without a live connection only the mapping views can be opened
        val enabled = !notConnectSonarInLive || sonarView == SonarView.BottomMapping || sonarView == SonarView.BathymetricMap
        // Keying remember on these four values gives one click lambda per combination instead of a
        // new one on every recomposition.
        val onClick = remember(sonar, sonarView, onMappingViewClick, onSonarViewClick) {
            {
                openSonarView(sonar, sonarView, onMappingViewClick, onSonarViewClick)
            }
        }
        // Example: when notConnectSonarInLive is true and the view is neither mapping view, clicks
        // are disabled, alpha drops to ContentAlpha.disabled and the background is DarkGray;
        // otherwise the card is fully opaque on the primary colour.
        Card(
            modifier = Modifier
                .clickable(enabled = enabled, onClick = onClick)
                .padding(Spacings.one)
                .alpha(if (enabled) 1f else ContentAlpha.disabled),
            shape = RoundedCornerShape(16.dp),
            backgroundColor = if (enabled) MaterialTheme.colors.primary else Color.DarkGray,
            elevation = 8.dp
        ) {
            SonarViewCardContent(sonarView)
        }
    }
}
