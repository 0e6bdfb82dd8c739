/*
 * Small parts of the sonar detail screen: a title from string resources and a back arrow. The
 * other entry points build a helper from their arguments and run it at once, covering the
 * connection check, a view card's click and its content.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.utils.ConnectionState
import com.velnevel.fishhunter.data.PairedSonar
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryType

@Composable
internal fun SonarDetailTitle() {
    Text(text = stringResource(R.string.fishhunter_sonar_detail_title))
}

internal fun backIcon(): ImageVector = Icons.Filled.ArrowBack

/**
 * The only entry point here that returns a value: the Boolean from invoking the helper with the
 * paired sonar and the observed connection state.
 */
internal fun isConnectedToSonar(sonar: PairedSonar, state: State<ConnectionState>): Boolean =
    SonarConnectedCheck(sonar, state)()

/**
 * Opens the mapping history of a mapping view, or the view itself.
 */
internal fun openSonarView(
    sonar: PairedSonar,
    view: SonarView,
    onMappingViewClick: (MappingHistoryType) -> Unit,
    onSonarViewClick: (SonarMode, SonarView) -> Unit
) {
    // The helper picks which of the two callbacks fires, based on the sonar and the view; this
    // function only forwards both.
    SonarViewClickAction(sonar, view, onMappingViewClick, onSonarViewClick)()
}

@Composable
internal fun SonarViewCardContent(view: SonarView) {
    SonarViewContent(view)()
}
