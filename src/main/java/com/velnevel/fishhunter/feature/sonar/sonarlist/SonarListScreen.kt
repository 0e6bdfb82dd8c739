/*
 * Shows the paired sonars as clickable cards in a scrolling column, with a header icon above them
 * and a shop link below, and can show a welcome modal on top. SonarListRoute collects the paired
 * list and the modal flag from the view model and passes the list to SonarListScreen, which draws
 * each entry with PairedSonarRow. Whether the modal was already shown is kept in two places: a
 * process-wide flag on the application class and a remembered local state. Either one keeps it
 * hidden.
 */
package com.velnevel.fishhunter.feature.sonar.sonarlist

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnevel.fishhunter.FishHunterSonarApplication
import com.velnevel.fishhunter.core.utils.meta
import com.velnevel.fishhunter.data.PairedSonar
import com.velnevel.fishhunter.data.Sonar
import com.velnevel.fishhunter.data.SonarType
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.view.HorizontalSpacer
import com.velnevel.fishhunter.ui.view.VerticalSpacer

@Composable
fun SonarListRoute(
    model: SonarListViewModel = hiltViewModel(),
    navigateToSonarShop: () -> Unit,
    navigateToSonarDetail: (Int) -> Unit
) {
    val pairedSonarList by model.pairedSonarListStateFlow.collectAsStateWithLifecycle()
    val showWelcomeModal by model.showWelcomeModalStateFlow.collectAsStateWithLifecycle()
    // The state starts as the negated application flag. If the modal was already dismissed earlier
    // in this process, the flag is false, so this starts true and the modal is skipped when the
    // route is composed again.
    var haveShownWelcomeModal by remember { mutableStateOf(FishHunterSonarApplication.shouldShowWelcomeModalPerSession.not()) }

    SonarListScreen(
        list = pairedSonarList,
        navigateToSonarShop = navigateToSonarShop,
        navigateToSonarDetail = navigateToSonarDetail
    )

    // Show the welcome modal at most once per session.
    if (showWelcomeModal && haveShownWelcomeModal.not()) {
        // On dismissal the model is asked to disable the modal only when the user chose not to see
        // it again. Clearing the session flag covers later compositions of this route. Setting the
        // local state recomposes this one right away without the modal.
        WelcomeModal { dontShowAgain ->
            if (dontShowAgain) model.disableWelcomeModal()
            FishHunterSonarApplication.shouldShowWelcomeModalPerSession = false
            haveShownWelcomeModal = true
        }
    }
}

@Composable
private fun SonarListScreen(
    list: List<PairedSonar>,
    navigateToSonarShop: () -> Unit,
    navigateToSonarDetail: (Int) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacings.two),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        item { HuntingNotifierIcon() }

        // Each key joins the entry's string form with its index, so equal entries still get
        // distinct keys. For example, two equal entries at positions 0 and 1 give "x:0" and "x:1".
        // LazyColumn rejects duplicate keys.
        items(count = list.size, key = { "${list[it]}:$it" }) { index ->
            val sonar = list[index].device
            // The lambda is remembered per navigation callback and index, so recompositions reuse
            // the same instance. The list position is what gets passed to navigation, not any id
            // from the sonar.
            val onClick = remember(navigateToSonarDetail, index) {
                { navigateToSonarDetail(index) }
            }

            PairedSonarRow(sonar = sonar, onClick = onClick)
            // The spacer follows every row, including the last, so it also separates the final
            // card from the shop button.
            VerticalSpacer(Spacings.two)
        }

        item {
            TextButton(onClick = navigateToSonarShop) {
                Text("Shop for more smart sonars")
            }
        }
    }
}

@Composable
private fun PairedSonarRow(
    sonar: Sonar,
    onClick: () -> Unit
) {
    // Clipping with the same 24.dp shape as the card keeps the click ripple inside the rounded
    // corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(24.dp),
        backgroundColor = MaterialTheme.colors.background,
        border = BorderStroke(width = 2.dp, color = MaterialTheme.colors.primary),
        elevation = 10.dp
    ) {
        Row(
            modifier = Modifier
                .padding(Spacings.two)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only SonarType.Other images are tinted with the primary color. All other types are
            // drawn in their resource's own colors.
            Image(
                painter = painterResource(sonar.sonarType.imageRes), null,
                modifier = Modifier.size(40.dp),
                colorFilter = when (sonar.sonarType) {
                    is SonarType.Other -> ColorFilter.tint(MaterialTheme.colors.primary)
                    else -> null // Keep as is.
                }
            )
            HorizontalSpacer(Spacings.two)
            Column(
                modifier = Modifier.wrapContentHeight()
            ) {
                Text(sonar.sonarName)
                VerticalSpacer(Spacings.one)
                Text(sonar.meta())
            }
            // The weighted spacer takes up the leftover width, which pushes the connectivity icon
            // to the row's right edge.
            Spacer(modifier = Modifier.weight(1f))
            // The icon comes from the connectivity type of the sonar's type.
            Icon(
                imageVector = sonar.sonarType.connectivityType.imageVector,
                contentDescription = null
            )
        }
    }
}
