/*
 * Hosts the sonar screen. It reads the view, mode and config from the view model, keeps the side
 * menu settings and the zoom state as remembered Compose state, and passes them to GL views that
 * draw the data. Back press, the close button and the wizards leave through exitScreen, which sets
 * isClosingStream so a closing dialog shows. The view model's kill signal is collected with the
 * same scope, flag and back action. A live non-mapping view first shows a pre-start modal and
 * draws nothing else until it is started; a live mapping view draws the screen with a wizard on
 * top.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.core.compose.connectivityState
import com.velnevel.fishhunter.core.utils.ConnectionState
import com.velnevel.fishhunter.core.utils.getFishThreshold
import com.velnevel.fishhunter.data.BottomMappingColorCode
import com.velnevel.fishhunter.data.Fishing3dColorCode
import com.velnevel.fishhunter.data.MapViewOrientation
import com.velnevel.fishhunter.data.ScaleDirection
import com.velnevel.fishhunter.data.SonarDrawingView
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.data.TiltLevel
import com.velnevel.fishhunter.data.Units
import com.velnevel.fishhunter.data.isLiveMode
import com.velnevel.fishhunter.feature.mapbox.MapBoxScreen
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.AnimatedBox
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.BatteryTemperatureItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.BottomMappingColorSelectorItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.CloseButtonItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.ColorMapScaleItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.DirectionalButtons
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.FishSensitivitySettingItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.Fishing3DDepthText
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.Fishing3dColorMap
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.Fishing3dColorSelectorItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.GridVisibilityItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.InitializeScreen
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.MapViewOrientationItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.PowerSettingItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.RangeSettingItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.SingleDepthText
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.SonarGLView
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.SurfaceReverbSettingItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.TiltLevelItem
import com.velnevel.fishhunter.feature.sonar.sonarview.compose.TrackSoundItem
import com.velnevel.fishhunter.feature.sonar.sonarview.modals.BathymetricMapWizard
import com.velnevel.fishhunter.feature.sonar.sonarview.modals.BottomMappingWizard
import com.velnevel.fishhunter.feature.sonar.sonarview.modals.ClosingStreamDialog
import com.velnevel.fishhunter.feature.sonar.sonarview.modals.LoadingContent
import com.velnevel.fishhunter.feature.sonar.sonarview.modals.PreStartConfigModal
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Meters of surface filter per step of its slider.
 */
private const val SURFACE_REVERB_METERS_PER_STEP = 0.5f

/**
 * The GL drawing of each sonar view; the bathymetric map shows the raw data beside the map.
 */
private fun SonarView.toDrawingView(): SonarDrawingView = when (this) {
    // The when covers every SonarView value with no else branch, so any new view value must get a
    // drawing view here before this compiles.
    SonarView.Fishing, SonarView.BathymetricMap -> SonarDrawingView.RAW_DATA
    SonarView.IceFishing -> SonarDrawingView.FLASHER_VIEW
    SonarView.Fishing3D -> SonarDrawingView.FISHING_3D
    SonarView.BottomMapping -> SonarDrawingView.BOTTOM_MAPPING
    SonarView.DirectionalCasting -> SonarDrawingView.DIRECTIONAL_VIEW
}

/**
 * The live, demo and history sonar screen of the route's view, mode and sonar type.
 */
@Composable
fun SonarViewScreen(
    navigationIconAction: () -> Unit,
    viewModel: SonarViewViewModel = hiltViewModel()
) {
    // Work launched in this scope survives recomposition and is cancelled when the screen leaves
    // composition; exitScreen and the kill collector both use it.
    val coroutineScope = rememberCoroutineScope()
    val units by viewModel.unitsStateFlow.collectAsStateWithLifecycle()
    val sonarViewState = viewModel.sonarViewState
    val sonarConfigData = viewModel.sonarConfigData
    val sonarView = sonarViewState.sonarView
    // Captured once, so the flags and InitializeScreen keep the starting mode; other places read
    // sonarViewState.sonarMode fresh on each recomposition.
    val initialSonarMode = remember { sonarViewState.sonarMode }
    val configuration = LocalConfiguration.current
    // Screen width converted from dp to pixels with the current density; for example, 400 dp at
    // density 2.75 gives 1100 px.
    val screenWidthInPixel = with(LocalDensity.current) { configuration.screenWidthDp.dp.toPx() }

    val isClosingStream = remember { mutableStateOf(false) }
    // Seeded once from the app-wide sound flag, then shared by the header's sound toggle and the
    // result handler.
    val isSoundOn = remember { mutableStateOf(AppInstanceData.isSoundOn) }
    // Keyed only on the view model, so a later change in screen width does not rebuild the handler
    // with the new pixel value.
    val resultHandler = remember(viewModel) { SonarViewRouteResultHandler(isSoundOn, viewModel, screenWidthInPixel) }
    // Launches closeSocketAndExit rather than calling the back action directly, so the stream
    // closes before navigation, and presses made while closing do nothing.
    val exitScreen: () -> Unit = {
        coroutineScope.launch { closeSocketAndExit(coroutineScope, isClosingStream, navigationIconAction, viewModel) }
    }
    // Routes system back through the same closing path instead of popping the screen at once.
    BackHandler(onBack = exitScreen)
    // The kernel asks to leave the screen when the sonar fails.
    LaunchedEffect(viewModel) {
        // Collection runs until the effect leaves composition or the view model changes. Each
        // emission goes to the collector, which gets the same scope, flag and back action that
        // exitScreen uses.
        viewModel.killScreen.collect(SonarViewRouteCollector(coroutineScope, isClosingStream, navigationIconAction, viewModel))
    }

    // Live fishing views are configured before streaming starts; mapping views use their wizards.
    val isMappingView = sonarView == SonarView.BottomMapping || sonarView == SonarView.BathymetricMap
    // Both flags come from the starting mode: live fishing views get the config modal, live
    // mapping views get the wizard, and a mode that is not live gets neither.
    val showPreStartConfig = remember { mutableStateOf(initialSonarMode.isLiveMode() && !isMappingView) }
    val showMappingWizard = remember { mutableStateOf(initialSonarMode.isLiveMode() && isMappingView) }

    if (showPreStartConfig.value) {
        PreStartConfigModal(
            sonarView = sonarView,
            isAutoRange = sonarConfigData.isAutoRange,
            isShallowWater = sonarConfigData.isShallowWater,
            rangeInt = sonarConfigData.rangeInt,
            powerInt = sonarConfigData.powerIndex,
            units = units,
            onStart = {
                viewModel.initializeConfigState(it)
                showPreStartConfig.value = false
            },
            onDismiss = navigationIconAction
        )
        // Returning early skips InitializeScreen and the whole layout until onStart stores the
        // config and clears the flag; dismissing calls the back action directly, without the
        // closing path.
        return
    }

    // Runs only after the pre-start config is done, so initialization sees the chosen values; the
    // loading state it toggles drives the overlay further down.
    InitializeScreen(
        viewModel = viewModel,
        sonarMode = initialSonarMode,
        sessionName = viewModel.mappingSessionName,
        screenWidthInPixel = screenWidthInPixel,
        updateLoadingState = viewModel::toggleIsLoadingResources
    )

    // Settings of the side menu, handed to the GL view with the config data.
    val fishSensitivityIndex = remember { mutableStateOf(1) }
    // Starts from sensitivity index 1; derivedStateOf recomputes the threshold only when the index
    // changes, and the GL views read it as State.
    val fishThreshold = remember { derivedStateOf { getFishThreshold(fishSensitivityIndex.value) } }
    val surfaceReverbInt = remember { mutableStateOf(0f) }
    // The slider value is rounded to a whole step and then scaled: 3.4 rounds to 3, which gives
    // 1.5 m.
    val surfaceReverbInMeter = remember { derivedStateOf { surfaceReverbInt.value.roundToInt() * SURFACE_REVERB_METERS_PER_STEP } }
    val fishing3dColorCode = remember { mutableStateOf(Fishing3dColorCode.COLOR) }
    val showDistanceGrid = remember { mutableStateOf(true) }
    val showDepthGrid = remember { mutableStateOf(false) }
    val bottomMappingColorCode = remember { mutableStateOf(BottomMappingColorCode.COLOR) }
    val tiltLevel = remember { mutableStateOf(TiltLevel.FULL) }
    val mapViewOrientation = remember { mutableStateOf(MapViewOrientation.FRONT) }
    // Handed to MapBoxScreen as maxDepthForColor; only the bathymetric map's scale item in the
    // menu changes it.
    val maxDepthForColor = remember { mutableStateOf(50) }
    val isMenuVisible = remember { mutableStateOf(false) }

    // Pinch zoom and pan of the raw data, and the depths the 3D view reports.
    val scaleFactor = remember { mutableStateOf(1f) }
    // The pan offset is shared between the GL view and the ruler, so the ruler's marks follow the
    // panned data.
    val topOffset = remember { mutableStateOf(0f) }
    val currentMaxDepth = remember { mutableStateOf(0f) }
    // Null until the drawing state updater reports depths; only the Fishing3D header text reads
    // it.
    val fishing3DHistoryDepth = remember { mutableStateOf<FloatArray?>(null) }
    // The directional view shows the touched transducer's raw data or fish view on its right.
    val mainView = remember { mutableStateOf(sonarView.toDrawingView()) }
    // NONE hides the right half; the directional buttons show expand while the value is NONE.
    val rightView = remember { mutableStateOf(SonarDrawingView.NONE) }
    val isRawDataChecked = remember { mutableStateOf(true) }

    Row(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // The bathymetric map splits the main area into two equal halves: the map, and a raw
            // data view driven by mainView, which toDrawingView set to RAW_DATA.
            if (sonarView == SonarView.BathymetricMap) {
                Row(modifier = Modifier.fillMaxSize()) {
                    MapBoxScreen(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        sonarMode = sonarViewState.sonarMode,
                        sessionName = viewModel.mappingSessionName,
                        bathymetricData = viewModel.bathymetricData,
                        maxDepthForColor = maxDepthForColor.value,
                        isTrackOn = true,
                        isBathymetricMapRunning = sonarViewState.sonarMode.isLiveMode(),
                        units = units,
                        refreshScanFileForHistory = resultHandler::refreshScanFileForHistory
                    )
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                        // Passes the same zoom, pan and threshold states as the full-screen raw
                        // view.
                        RawDataGLView(viewModel, scaleFactor, topOffset, currentMaxDepth, fishThreshold, surfaceReverbInMeter, mainView, units, resultHandler)
                    }
                }
            } else if (mainView.value == SonarDrawingView.RAW_DATA) {
                // The ruler is drawn over the GL view in the same box and uses the same scale and
                // pan values, so its marks line up with the data at any zoom.
                RawDataGLView(viewModel, scaleFactor, topOffset, currentMaxDepth, fishThreshold, surfaceReverbInMeter, mainView, units, resultHandler)
                RulerContent(
                    modifier = Modifier.fillMaxSize(),
                    isFullScreen = true,
                    units = units,
                    type = ViewType.RawData,
                    direction = ScaleDirection.LEFT,
                    scaleFactor = scaleFactor.value,
                    rangeIndex = sonarConfigData.rangeInt,
                    panYOffset = topOffset.value
                )
            } else {
                // Remembered without keys, so it keeps the MutableState objects it captured for
                // the life of the screen; what it writes to them is still seen.
                val uiStateUpdater = remember { DrawingStateUpdater(fishing3DHistoryDepth, isRawDataChecked, rightView, resultHandler) }
                // Rebuilt whenever the config object, the units or the scan panel state changes,
                // so the GL view always gets an action built from current values.
                val viewUpdater = remember(sonarConfigData, units, viewModel.updateScanPanelState) {
                    ApplyScanConfigAction(
                        sonarConfigData, fishThreshold, surfaceReverbInMeter, fishing3dColorCode, showDistanceGrid, showDepthGrid,
                        bottomMappingColorCode, tiltLevel, mapViewOrientation, units, viewModel.updateScanPanelState, resultHandler
                    )
                }
                // Reading mainView.value here means a change of drawing view recomposes this
                // branch, and a switch to RAW_DATA moves to the branch above.
                SonarGLView(sonarConfigData, sonarViewState, mainView.value, uiStateUpdater, resultHandler, viewUpdater)
                if (sonarView == SonarView.Fishing3D) {
                    Fishing3dColorMap(modifier = Modifier.align(Alignment.BottomStart), units = units)
                }
            }

            // Header: close, depth, battery and temperature.
            Row(modifier = Modifier.fillMaxWidth().align(Alignment.TopStart), verticalAlignment = Alignment.CenterVertically) {
                CloseButtonItem(onButtonPress = exitScreen)
                val singlePingData = sonarViewState.singlePingData
                // Fishing3D shows a per-transducer depth together with the reported history
                // depths; every other view shows a single depth.
                if (sonarView == SonarView.Fishing3D) {
                    Fishing3DDepthText(Modifier.weight(1f), singlePingData.depthInMeters, singlePingData.transducerIndex, units, fishing3DHistoryDepth.value)
                } else {
                    SingleDepthText(Modifier.weight(1f), singlePingData.depthInMeters, units)
                }
                // Temperature is passed only when the ping carries a depth unit; otherwise null is
                // passed.
                BatteryTemperatureItem(
                    modifier = Modifier.weight(1f), // its halves are weighted: unweighted it takes the whole row
                    units = units,
                    batteryPercentage = singlePingData.batteryPercentage.roundToInt(),
                    temperature = if (singlePingData.depthUnit != null) singlePingData.temperature else null
                )
                TrackSoundItem(label = stringResource(R.string.sounds), isChecked = isSoundOn)
                // Flips the menu flag that AnimatedBox reads below.
                IconButton(onClick = { isMenuVisible.value = !isMenuVisible.value }) {
                    Icon(imageVector = Icons.Filled.Settings, contentDescription = null, tint = Color.White)
                }
            }

            // The directional buttons overlay the bottom-left corner only in the directional view;
            // rotating to the front goes straight to the result handler.
            if (sonarView == SonarView.DirectionalCasting) {
                DirectionalButtons(
                    modifier = Modifier.align(Alignment.BottomStart),
                    isExpand = rightView.value == SonarDrawingView.NONE,
                    onExpandClick = ClearRightViewAction(rightView, resultHandler),
                    onFrontRotateClick = resultHandler::updateDirectionFrontPosition
                )
            }
            // Drawn last in the box, so the loading indicator sits above the GL view and the
            // header.
            if (viewModel.isLoadingResources) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoadingContent() }
            }
        }

        // The right half of the directional view.
        if (rightView.value != SonarDrawingView.NONE) {
            // Gets the same weight as the main box, so a right view splits the screen in half; it
            // shares zoom and pan state with the main raw view.
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                RawDataGLView(viewModel, scaleFactor, topOffset, currentMaxDepth, fishThreshold, surfaceReverbInMeter, rightView, units, resultHandler)
            }
        }

        // Fixed at 260 dp wide; the column scrolls vertically so every item stays reachable on
        // short screens.
        AnimatedBox(modifier = Modifier.width(260.dp).fillMaxHeight(), isVisible = isMenuVisible.value) {
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The result handler gets this item's range, auto-range, shallow water and power
                // updates.
                RangeSettingItem(
                    isAutoRange = sonarConfigData.isAutoRange,
                    isShallowWater = sonarConfigData.isShallowWater,
                    showAutoRangeSelector = true,
                    showShallowWaterSelector = true,
                    rangeInt = sonarConfigData.rangeInt,
                    units = units,
                    updateIsAutoRange = resultHandler::updateIsAutoRange,
                    updateIsShallowWater = resultHandler::updateIsShallowWater,
                    updateRangeInt = resultHandler::updateRangeInt,
                    updatePowerInt = resultHandler::updatePowerInt
                )
                // The slider works in floats, so the value is rounded to the nearest whole power
                // index before it reaches the handler; for example, 2.6 becomes 3.
                PowerSettingItem(
                    isAutoRange = sonarConfigData.isAutoRange,
                    isShallowWater = sonarConfigData.isShallowWater,
                    powerInt = sonarConfigData.powerIndex.toFloat(),
                    updatePowerInt = { resultHandler.updatePowerInt(it.roundToInt()) }
                )
                // Writing the rounded index makes fishThreshold recompute, which the GL views then
                // read.
                FishSensitivitySettingItem(
                    fishSensitivityIndex = fishSensitivityIndex.value.toFloat(),
                    updateFishSensitivityIndex = { fishSensitivityIndex.value = it.roundToInt() }
                )
                // Gets the slider state to write to, plus the meters derived from it for display.
                SurfaceReverbSettingItem(surfaceReverbInt, surfaceReverbInMeter.value, units)
                // View-specific settings; views without a branch add nothing.
                when (sonarView) {
                    SonarView.Fishing3D -> Fishing3dColorSelectorItem(fishing3dColorCode)
                    SonarView.BottomMapping -> {
                        GridVisibilityItem(showDistanceGrid, showDepthGrid)
                        BottomMappingColorSelectorItem(bottomMappingColorCode)
                        TiltLevelItem(tiltLevel)
                        MapViewOrientationItem(mapViewOrientation)
                    }
                    SonarView.BathymetricMap -> ColorMapScaleItem(units) { maxDepthForColor.value = it }
                    else -> {}
                }
            }
        }
    }

    // Composed after the main row, so it overlays the screen until a wizard sets the flag to
    // false.
    if (showMappingWizard.value) {
        MappingWizard(viewModel, resultHandler, units, showMappingWizard, exitScreen)
    }
    // Shown from the moment closeSocketAndExit sets the flag until the socket has closed and the
    // flag is cleared.
    if (isClosingStream.value) {
        ClosingStreamDialog()
    }
}

/**
 * A GL view of raw data (or the directional view's right half), with pinch zoom and pan.
 */
@Composable
private fun RawDataGLView(
    viewModel: SonarViewViewModel,
    scaleFactor: MutableState<Float>,
    topOffset: MutableState<Float>,
    currentMaxDepth: MutableState<Float>,
    fishThreshold: State<Int>,
    surfaceReverbInMeter: State<Float>,
    drawingView: MutableState<SonarDrawingView>,
    units: Units,
    resultHandler: ResultHandler
) {
    // Read on each recomposition, so a new config object rebuilds the remembered action below.
    val sonarConfigData = viewModel.sonarConfigData
    // The scale, offset and depth states belong to the caller, so every raw view and the ruler
    // share one zoom.
    val uiStateUpdater = remember { ScaleTopDepthStateUpdater(scaleFactor, topOffset, currentMaxDepth) }
    val viewUpdater = remember(sonarConfigData, units, viewModel.updateScanPanelState) {
        // drawingView is passed as state, so the action can act on whichever view, main or right,
        // this instance draws.
        ApplyDrawingViewAction(
            sonarConfigData, fishThreshold, surfaceReverbInMeter, scaleFactor, topOffset, units,
            drawingView, viewModel.updateScanPanelState, resultHandler
        )
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // The same composable serves the main raw view, the bathymetric half and the right half;
        // drawingView.value decides what is drawn.
        SonarGLView(sonarConfigData, viewModel.sonarViewState, drawingView.value, uiStateUpdater, resultHandler, viewUpdater)
    }
}

/**
 * The set-up wizard of a live bottom map or bathymetric map; it starts streaming and recording.
 */
@Composable
private fun MappingWizard(
    viewModel: SonarViewViewModel,
    resultHandler: ResultHandler,
    units: Units,
    showMappingWizard: MutableState<Boolean>,
    exitScreen: () -> Unit
) {
    // Turns on streaming, recording and drawing in that order; restarting deletes the saved bottom
    // mapping directory first.
    val startMapping: () -> Unit = {
        resultHandler.updateSonarStreaming(true)
        resultHandler.updateIsRecordingOn(true)
        resultHandler.updateStartDrawing(true)
    }
    // Only the two mapping views open this wizard, so any other value here means the bathymetric
    // map.
    if (viewModel.sonarViewState.sonarView == SonarView.BottomMapping) {
        // Done turns off recording before streaming, saves the mapping info with the distance,
        // stores that distance and hides the wizard; cancel leaves through exitScreen.
        BottomMappingWizard(
            units = units,
            depth = viewModel.sonarViewState.singlePingData.depthInMeters,
            fetchLocation = viewModel::getSingleCurrentLocation,
            onStartClick = startMapping,
            onRestartClick = {
                resultHandler.deleteBottomMappingDirectory()
                startMapping()
            },
            onDoneClick = { distance ->
                resultHandler.updateIsRecordingOn(false)
                resultHandler.updateSonarStreaming(false)
                resultHandler.saveBottomMappingInfoToFile(distance)
                resultHandler.updateBottomMappingDistanceInMeters(distance)
                showMappingWizard.value = false
            },
            onCancelClick = exitScreen
        )
    } else {
        // The wizard's location step waits for a located depth point.
        DisposableEffect(viewModel) {
            // materialize wraps location values, errors and completion as notification items, so
            // they all reach the updater as items rather than through an error callback.
            val subscription = viewModel.locationProvider.observeLocation
                .toObservable()
                .materialize()
                .subscribe(BathymetricLocationUpdater(viewModel))
            // Disposing when the effect leaves composition or the view model changes stops the
            // location updates.
            onDispose { subscription.dispose() }
        }
        // Only the Pro and 3D connection states count as a connected sonar for this wizard.
        val connectionState by connectivityState()
        // Streaming counts as running only in Wi-Fi live mode once resources have loaded; start
        // only turns recording on and hides the wizard.
        BathymetricMapWizard(
            data = viewModel.bathymetricData,
            isConnectedSonar = connectionState == ConnectionState.ConnectedPro || connectionState == ConnectionState.Connected3D,
            isSonarStreaming = viewModel.sonarViewState.sonarMode == SonarMode.WIFI_LIVE && !viewModel.isLoadingResources,
            startSonarStreaming = { resultHandler.updateSonarStreaming(true) },
            onDismissClick = exitScreen,
            onStartClick = {
                resultHandler.updateIsRecordingOn(true)
                showMappingWizard.value = false
            }
        )
    }
}
