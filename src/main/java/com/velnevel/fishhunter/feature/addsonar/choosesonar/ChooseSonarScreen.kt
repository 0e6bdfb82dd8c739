/*
 * Shows the list of sonar kinds a user can pick from, leaving out entries whose connectivity is
 * Bluetooth when the device lacks Bluetooth. ChooseSonarRoute reads hasBluetoothFeature from the
 * Hilt-provided view model and passes it to ChooseSonarScreen. ChooseSonarScreen filters the fixed
 * list and draws each entry with SonarRow. A tap travels back up as the chosen SonarType and
 * leaves the route as only its connectivity type.
 */
package com.velnevel.fishhunter.feature.addsonar.choosesonar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.data.SonarConnectivityType
import com.velnevel.fishhunter.data.SonarType
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.view.HorizontalSpacer
import com.velnevel.fishhunter.ui.view.VerticalSpacer

import timber.log.Timber

@Composable
fun ChooseSonarRoute(
    model: ChooseSonarViewModel = hiltViewModel(),
    onItemClick: (SonarConnectivityType) -> Unit
) {
    // Callers get only the connectivity type, so two sonar types that share a connectivity type
    // look the same to them.
    ChooseSonarScreen(
        model.hasBluetoothFeature,
    ) { onItemClick(it.connectivityType) }
}

@Composable
private fun ChooseSonarScreen(
    hasBluetoothFeature: Boolean,
    onItemClick: (SonarType) -> Unit,
) {
    val modifier = Modifier
        .fillMaxSize()
        .padding(Spacings.two)

    LazyColumn(modifier) {
        // The list is rebuilt on every composition. Filtering can shrink it, down to none, and the
        // column then draws no rows.
        val list = if (hasBluetoothFeature) {
            sonarTypeList
        } else {
            sonarTypeList.filter { it.connectivityType != SonarConnectivityType.BLUETOOTH }
        }
        // Keys come from the position index, not from the type, so after filtering the same key
        // can belong to a different sonar type.
        items(list.size, { "sonarType$it" }) { index ->
            val type = list[index]
            SonarRow(type) { onItemClick(type) }

            // The gap follows every row, the last one included, so the list ends with extra space.
            VerticalSpacer(Spacings.two)
        }
    }
}

/**
 * The order here is the order the rows appear on screen.
 */
private val sonarTypeList = listOf(
    SonarType.Military,
    SonarType.Pro,
    SonarType.Sonar3D,
)

@Composable
private fun SonarRow(
    type: SonarType,
    onClick: () -> Unit
) {
    // Clipping comes before clickable so the touch ripple stays inside the same 24dp rounded shape
    // as the card.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(24.dp))
        .clickable(onClick = onClick)

    val shape = RoundedCornerShape(24.dp)

    Card(
        modifier,
        shape = shape,
        backgroundColor = MaterialTheme.colors.background,
        border = BorderStroke(2.dp, MaterialTheme.colors.primary),
        elevation = 10.dp,
    ) {
        Row(
            Modifier
                .padding(Spacings.two)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painter = painterResource(type.imageRes), contentDescription = null)
            HorizontalSpacer(Spacings.two)
            Text(
                text = when (type) {
                    SonarType.Military -> stringResource(R.string.fishhunter_type_military)
                    SonarType.Pro -> stringResource(R.string.fishhunter_type_pro)
                    SonarType.Sonar3D -> stringResource(R.string.fishhunter_type_3d)
                    else -> {
                        // This branch is reached only for a SonarType outside the three listed. It
                        // logs an error and shows fallback text instead of failing.
                        Timber.e(IllegalStateException("Other FishHunter type should not show here"))
                        stringResource(R.string.fishhunter_type_unknown)
                    }
                }
            )
            // The weighted spacer takes the free width, pushing both icons to the row's end.
            Spacer(Modifier.weight(1f))
            Icon(
                imageVector = type.connectivityType.imageVector,
                contentDescription = null,
            )
            HorizontalSpacer(Spacings.one)
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
            )
        }
    }
}
