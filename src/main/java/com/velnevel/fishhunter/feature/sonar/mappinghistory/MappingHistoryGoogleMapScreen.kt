/*
 * Shows past mapping sessions as markers on a satellite Google Map and lets the user open a
 * session's map by tapping a marker's info window. The route composable starts the view model's
 * history load, keeps only sessions that have a location, and turns the screen's two-argument
 * callback into the caller's four-argument one. The screen draws one marker per session, shows a
 * spinner while the list is still null, and, once the list exists and the map reports it has
 * loaded, animates the camera to the first session. Each marker's tag holds its
 * MappingHistoryItem, so the click handler reads the session name back from the marker.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.utils.DateTimeUtils
import com.velnevel.fishhunter.core.utils.toDisplayText
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.data.SonarWifiType
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.ui.theme.Spacings
import com.velnevel.fishhunter.ui.theme.textStyles
import com.velnevel.fishhunter.ui.view.VerticalSpacer
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.MarkerInfoWindow
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Duration passed to cameraPositionState.animate for the move to the first session.
 */
private const val DEFAULT_ANIMATE_DURATION = 1000
/**
 * Zoom used with newLatLngZoom when centring on the first session.
 */
private const val DEFAULT_ZOOM_LEVEL = 17f

/**
 * Completes the screen's callback by adding the SonarView that matches the history type and the
 * view model's sonarWifiType.
 */
@Composable
fun MappingHistoryGoogleMapRoute(
    viewModel: MappingHistoryViewModel = hiltViewModel(),
    onCreateMap: (SonarMode, SonarView, SonarWifiType, String) -> Unit,
    onBackPressed: () -> Unit
) {
    // Read from the composition, so a rotation recomposes this route; outside portrait nothing is
    // emitted, not even the load effect below.
    val configuration = LocalConfiguration.current
    // Only portrait orientation is handled.
    if (configuration.orientation != Configuration.ORIENTATION_PORTRAIT) return

    // Keyed on Unit, so the load runs once while this route stays in composition rather than on
    // every recomposition.
    LaunchedEffect(key1 = Unit) {
        viewModel.loadHistoryData()
    }

    // Collected with lifecycle awareness, so a units change recomposes the markers' depth text
    // with the new unit.
    val unitsValue = viewModel.unitsStateFlow.collectAsStateWithLifecycle()

    // A null sessionList passes through the safe call unchanged, which lets the screen show its
    // spinner; an empty list shows the map with no markers.
    MappingHistoryGoogleMapScreen(
        type = viewModel.historyType,
        list = viewModel.sessionList?.filter { it.location != null },
        units = unitsValue.value,
        onCreateMap = { sonarMode, sessionName ->
            when(viewModel.historyType){
                // Bottom-mapping history opens the BottomMapping view; mode and session name are
                // passed through unchanged.
                MappingHistoryType.BOTTOM_MAPPING -> {
                    onCreateMap(sonarMode, SonarView.BottomMapping, viewModel.sonarWifiType, sessionName)
                }
                // Bathymetric history opens the BathymetricMap view with the same mode and session
                // name.
                MappingHistoryType.BATHYMETRIC_MAP -> {
                    onCreateMap(sonarMode, SonarView.BathymetricMap, viewModel.sonarWifiType, sessionName)
                }
            }
        },
        onBackPressed = onBackPressed
    )
}

/**
 * Holds the camera state, a coroutine scope for marker clicks, and a flag that onMapLoaded sets.
 */
@Composable
private fun MappingHistoryGoogleMapScreen(
    type: MappingHistoryType,
    list: List<MappingHistoryItem>?,
    units: Units,
    onCreateMap: (SonarMode, String) -> Unit,
    onBackPressed: () -> Unit
) {
    val cameraPositionState = rememberCameraPositionState()
    val coroutineScope = rememberCoroutineScope()
    // Only onMapLoaded sets this, and nothing resets it, so the camera animation waits until the
    // map has loaded at least once.
    val isMapInitialized = remember { mutableStateOf(false) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        scaffoldState = rememberScaffoldState(),
        topBar = {
            TopAppBar(
                title = {
                    val title = when (type) {
                        // The title is a when expression, so it must cover every
                        // MappingHistoryType.
                        MappingHistoryType.BOTTOM_MAPPING -> stringResource(id = R.string.sonar_view_bottom_mapping)
                        MappingHistoryType.BATHYMETRIC_MAP -> stringResource(id = R.string.sonar_view_bathymetric_map)
                    }
                    Text(title)
                },
                navigationIcon = {
                    IconButton(onClick = onBackPressed) {
                        Icon(
                            painter = painterResource(id = R.drawable.icon_toolbar_back),
                            contentDescription = "Back"
                        )
                    }
                },
                backgroundColor = MaterialTheme.colors.primary,
                contentColor = Color.White,
                elevation = 10.dp
            )
        },
        content = { paddingValues ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = cameraPositionState,
                    properties = MapProperties(mapType = MapType.SATELLITE),
                    uiSettings = MapUiSettings(
                        compassEnabled = false,
                        indoorLevelPickerEnabled = false,
                        zoomControlsEnabled = false,
                    ),
                    onMapLoaded = { isMapInitialized.value = true },
                ) {
                    // A null list draws no markers and the spinner below covers the map instead.
                    list?.forEach {
                        // The route already drops items without a location; this check keeps the
                        // location!! below from throwing if the screen gets an unfiltered list.
                        if (it.location != null) {
                            // sessionName must hold a numeric timestamp, because toLong throws on
                            // any other text.
                            val dateTimeString = DateTimeUtils.getDateTimeString(
                                timestamp = it.sessionName.toLong(),
                                pattern = "yyyy-MM-dd '@' HH:mm"
                            )
                            // When minMaxDepth is null this whole value is null and the depth line
                            // is left out of the window; otherwise each bound is formatted for the
                            // units and gets the unit text appended, then both go into one
                            // formatted string.
                            val minMaxDepthText = it.minMaxDepth?.let { minMaxDepth ->
                                val unitText = when (units) {
                                    Units.METRIC -> stringResource(id = R.string.meter_text)
                                    Units.IMPERIAL -> stringResource(id = R.string.feet_text)
                                }
                                stringResource(
                                    id = R.string.bottom_mapping_history_min_max_depth_display,
                                    minMaxDepth.first.toDisplayText(units) + unitText,
                                    minMaxDepth.second.toDisplayText(units) + unitText
                                )
                            }
                            // tag = it stores the item on the marker, so the click handler gets
                            // the exact session back without searching the list.
                            MarkerInfoWindow(
                                state = MarkerState(position = it.location!!),
                                icon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_session_point),
                                tag = it,
                                onInfoWindowClick = { marker ->
                                    coroutineScope.launch {
                                        // The cast holds because every marker here gets a
                                        // MappingHistoryItem as its tag.
                                        val item = marker.tag as MappingHistoryItem
                                        onCreateMap(
                                            SonarMode.HISTORY,
                                            item.sessionName
                                        )
                                    }
                                },
                            ) {
                                // This Column replaces the default info window: a white rounded
                                // box holding the date, the optional depth range and a
                                // call-to-action line.
                                Column(
                                    modifier = Modifier
                                        .background(
                                            Color.White,
                                            shape = RoundedCornerShape(8.dp)
                                        )
                                        .padding(Spacings.one),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text(dateTimeString, style = textStyles.body1)
                                    // Only bottom-mapping markers can show a depth range;
                                    // bathymetric markers show just the date and their own
                                    // call-to-action.
                                    when (type) {
                                        MappingHistoryType.BOTTOM_MAPPING -> {
                                            if (minMaxDepthText != null) {
                                                VerticalSpacer(height = Spacings.half)
                                                Text(minMaxDepthText, style = textStyles.body2, color = Color.DarkGray)
                                            }
                                            // This spacing is drawn whether or not the depth line
                                            // appears, so the call-to-action always sits below the
                                            // preceding text.
                                            VerticalSpacer(height = Spacings.one)
                                            Text(
                                                stringResource(id = R.string.bottom_map_history_map_marker_cta_text),
                                                style = textStyles.body2
                                            )
                                        }
                                        MappingHistoryType.BATHYMETRIC_MAP -> {
                                            VerticalSpacer(height = Spacings.one)
                                            Text(
                                                stringResource(id = R.string.bathymetric_map_history_map_marker_cta_text),
                                                style = textStyles.body2
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A null list means the history has not loaded yet; the spinner sits centred over
                // the map until it arrives.
                if (list == null){
                    CircularProgressIndicator()
                }else if (isMapInitialized.value) {
                    // This effect enters composition only when the list is present and the map has
                    // loaded, and it is keyed on Unit, so it does not repeat on recomposition.
                    // After a 500 ms delay it animates to the first session's location, or to a
                    // fixed coordinate when the list is empty.
                    LaunchedEffect(key1 = Unit, block = {
                        delay(500)
                        val location = list.firstOrNull()?.location ?: LatLng(43.7182713, -79.3777061)
                        cameraPositionState.animate(
                            CameraUpdateFactory.newLatLngZoom(
                                location,
                                DEFAULT_ZOOM_LEVEL
                            ),
                            DEFAULT_ANIMATE_DURATION
                        )
                    })
                }
            }
        },
    )
}
