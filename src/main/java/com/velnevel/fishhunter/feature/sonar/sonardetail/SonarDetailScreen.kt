/*
 * Shows the detail screen for one paired sonar, picked by index. The route collects that sonar
 * from the view model as lifecycle-aware state and passes it, the reboot flag and the navigation
 * callbacks to a stateless screen. The screen draws a top bar, asks once for location permissions
 * when the device is a Wi-Fi sonar, and stacks a header above a grid of the sonar type's available
 * views. Connectivity state decides whether the reboot button is enabled and whether Wi-Fi sonars
 * are flagged as not connected to the grid items.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail

import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.material.IconButton
import androidx.compose.material.Icon
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.compose.RequestMultiplePermissions
import com.velnevel.fishhunter.core.compose.connectivityState
import com.velnevel.fishhunter.core.utils.meta
import com.velnevel.fishhunter.data.PairedSonar
import com.velnevel.fishhunter.data.Sonar
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarType
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.data.SonarWifiType
import com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryType
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.SonarButton

/**
 * Entry point for navigation: it owns the view model, and the callbacks it receives lead away from
 * the screen, either back or to a sonar or mapping view.
 */
@Composable
fun SonarDetailRoute(
    index: Int,
    viewModel: SonarDetailViewModel = hiltViewModel(),
    onBackPressed: () -> Unit,
    onSonarViewClick: (SonarMode, SonarView, SonarWifiType) -> Unit,
    onMappingViewClick: (SonarWifiType, MappingHistoryType) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // The detail screen is only shown in portrait orientation
    if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) return
    val pairedSonarFlow = viewModel.getPairedSonar(index)
    // Collection stops while the lifecycle is below STARTED. The value is nullable, and while it
    // is null the screen shows only its top bar.
    val pairedSonar by pairedSonarFlow.collectAsStateWithLifecycle()
    SonarDetailScreen(
        sonar = pairedSonar,
        isRebooting = viewModel.isRebooting,
        onBackPressed = onBackPressed,
        onSonarViewClick = onSonarViewClick,
        onMappingViewClick = onMappingViewClick,
        onRebootButtonClick = { viewModel.rebootSonar() },
    )
}

/**
 * Stateless rendering of the screen: everything it shows comes from its parameters, apart from the
 * remembered scaffold, connectivity and permission-dialog state.
 */
@Composable
private fun SonarDetailScreen(
    sonar: PairedSonar?,
    isRebooting: Boolean,
    onBackPressed: () -> Unit,
    onSonarViewClick: (SonarMode, SonarView, SonarWifiType) -> Unit,
    onMappingViewClick: (SonarWifiType, MappingHistoryType) -> Unit,
    onRebootButtonClick: () -> Unit,
) {
    val scaffoldState: ScaffoldState = rememberScaffoldState()

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        scaffoldState = scaffoldState,
        topBar = {
            TopAppBar(
                title = { SonarDetailTitle() },
                navigationIcon = {
                    IconButton(
                        onClick = onBackPressed,
                    ) {
                        Icon(imageVector = backIcon(), contentDescription = null)
                    }
                },
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = Color.White,
                elevation = 10.dp,
            )
        },
    ) {
        // The body is composed only once a paired sonar is available, so all state remembered
        // inside this block is dropped if the sonar turns null.
        sonar?.let {
            val connectivityState = connectivityState()
            // Because the remember is keyed on the current connectivity value, the connected flag
            // is recomputed for this sonar each time connectivity changes.
            val isConnectedToSonar by remember(connectivityState.value) { derivedStateOf { isConnectedToSonar(it, connectivityState) } }
            // This starts true, so the permission request runs on first composition. It is not
            // keyed, so it resets only when this block leaves and re-enters composition.
            val isPermissionDialogShown = remember { mutableStateOf(true) }

            // Only Wi-Fi sonars ask for location permissions here. Either outcome clears the flag,
            // so the request is not shown again while this state lives.
            if (isPermissionDialogShown.value && it.device is Sonar.WifiSonar) {
                RequestMultiplePermissions(
                    permissions = listOf(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                    ),
                    onPermissionGranted = remember(isPermissionDialogShown) {
                        {
                            isPermissionDialogShown.value = false
                        }
                    },
                    onPermissionDenied = remember(isPermissionDialogShown) {
                        {
                            isPermissionDialogShown.value = false
                        }
                    },
                )
            }

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HeaderContent(
                    sonar = it.device,
                    isConnected = isConnectedToSonar,
                    isRebooting = isRebooting,
                    onRebootButtonClick = onRebootButtonClick
                )
                // This flag is set only for a Wi-Fi sonar that is not currently connected. Any
                // other sonar type is never flagged, whatever its connectivity.
                val notConnectSonarInLive = it.device is Sonar.WifiSonar && !isConnectedToSonar
                SonarViewsContent(
                    sonar = it,
                    notConnectSonarInLive = notConnectSonarInLive,
                    onSonarViewClick = remember (onSonarViewClick, it) { SonarViewClick(onSonarViewClick, it) },
                    onMappingViewClick = remember (onMappingViewClick, it) { MappingViewClick(onMappingViewClick, it) }
                )
            }
        }
    }
}

/**
 * Header card showing the sonar's image, name and meta text, plus a reboot button for every sonar
 * that is not a demo.
 */
@Composable
private fun HeaderContent(
    sonar: Sonar,
    isConnected: Boolean,
    isRebooting: Boolean,
    onRebootButtonClick: () -> Unit,
) {
    Surface(
        elevation = 10.dp,
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(Spacings.two)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .padding(Spacings.two),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Only SonarType.Other images are tinted with the theme's primary colour. Every
                // other type is drawn with its own colours.
                val colorFilter: ColorFilter? =
                    when (sonar.sonarType) {
                        is SonarType.Other -> ColorFilter.tint(MaterialTheme.colors.primary)
                        else -> null
                    }
                Image(
                    modifier = Modifier.size(80.dp),
                    painter = painterResource(sonar.sonarType.imageRes),
                    contentDescription = null,
                    colorFilter = colorFilter
                )
                // weight(1f) gives this column the row width left over after the 80dp image.
                // SpaceBetween puts the name at the top and the meta text at the bottom, both
                // aligned to the end.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.End
                ) {
                    Text(
                        modifier = Modifier,
                        text = sonar.sonarName,
                        style = textStyles.subtitle2,
                    )
                    Text(
                        modifier = Modifier,
                        text = sonar.meta(),
                        style = textStyles.body1,
                    )
                }
            }
            // Demo sonars get no reboot button. For any other sonar the button is disabled while
            // not connected and shows loading while a reboot is in progress.
            if (sonar !is Sonar.DemoSonar) {
                SonarButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(Spacings.two),
                    text = stringResource(R.string.button_reboot_sonar),
                    enable = isConnected,
                    isLoading = isRebooting,
                    onClick = onRebootButtonClick,
                )
            }
        }
    }
}

/**
 * The ColumnScope receiver is what lets the grid use weight to fill the height left below the
 * header.
 */
@Composable
private fun ColumnScope.SonarViewsContent(
    sonar: PairedSonar,
    notConnectSonarInLive: Boolean,
    onSonarViewClick: (SonarMode, SonarView) -> Unit,
    onMappingViewClick: (MappingHistoryType) -> Unit,
) {
    // The grid content lambda is remembered on its four inputs, so a new one is built only when
    // the sonar, the connection flag or a callback changes.
    val content: LazyGridScope.() -> Unit = remember(sonar, notConnectSonarInLive, onMappingViewClick, onSonarViewClick) { {
        // There is one grid cell per entry in the sonar type's availableViews. SonarViewItem(...)
        // yields a function that is then applied to the item scope and the cell index.
        items(sonar.device.sonarType.availableViews.size) { index ->
            SonarViewItem(
                sonar = sonar,
                notConnectSonarInLive = notConnectSonarInLive,
                onSonarViewClick = onSonarViewClick,
                onMappingViewClick = onMappingViewClick,
            )(this, index)
        }
    }}

    // Adaptive(132.dp) fits as many columns as the width allows, each at least 132dp wide. For
    // example, 300dp of usable width gives floor(300/132) = 2 columns of 150dp each.
    LazyVerticalGrid(
        modifier = Modifier.weight(1f),
        state = rememberLazyGridState(),
        columns = GridCells.Adaptive(132.dp),
        contentPadding = PaddingValues(
            start = Spacings.two,
            top = Spacings.two,
            end = Spacings.two,
            bottom = Spacings.two,
        ),
        content = content,
    )
}
