/*
 * Loads or starts sonar data once when this screen first composes, and shows view-model messages
 * as toasts. It first calls `initializeSonarData` with the screen width. It then branches on
 * `sonarMode` and on the view model's current `sonarView`. The branches load demo bytes, load
 * stored session files, or start live streaming. During the file loading it raises the loading
 * flag through `updateLoadingState`.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.compose

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.velnevel.fishhunter.core.service.RawDataFilesLoader
import com.velnevel.fishhunter.data.SonarMode
import com.velnevel.fishhunter.data.SonarView
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarViewViewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

@Composable
fun InitializeScreen(
    viewModel: SonarViewViewModel,
    sonarMode: SonarMode,
    sessionName: String?,
    screenWidthInPixel: Float,
    updateLoadingState: (Boolean) -> Unit,
){
    // Read during composition because composition locals cannot be read inside the coroutines
    // below; the loader and the toasts both reuse it.
    val context = LocalContext.current

    // The `Unit` key runs this once when the screen enters composition, and it is not restarted if
    // the mode, session name or width change. Leaving composition cancels it along with its
    // `async` children.
    LaunchedEffect(key1 = Unit) {
        viewModel.initializeSonarData(screenWidthInPixel = screenWidthInPixel)
        when (sonarMode){
            SonarMode.DEMO -> {
                updateLoadingState(true)
                val rawDataFilesLoader = RawDataFilesLoader(context)
                // Both loads run concurrently as children of the effect's scope. The route load
                // yields null for every view except `BathymetricMap`, so `processDemoData`
                // receives a null route list in those cases.
                val rawDemoDataList = async {
                    rawDataFilesLoader.getDemoScanByteArrayList(isIceFishingMode = viewModel.sonarViewState.sonarView == SonarView.IceFishing)
                }
                val demoRouteList = async {
                    if (viewModel.sonarViewState.sonarView == SonarView.BathymetricMap){
                        rawDataFilesLoader.getBathymetricDemoRouteArrayList()
                    }else null
                }

                // The loading flag stays true for at least one second, even when both loads finish
                // sooner.
                delay(1000)
                viewModel.processDemoData(bytesList = rawDemoDataList.await(), routeList = demoRouteList.await())
                updateLoadingState(false)
            }
            SonarMode.HISTORY -> {
                updateLoadingState(true)
                val rawDataFilesLoader = RawDataFilesLoader(context)
                when(viewModel.sonarViewState.sonarView){
                    SonarView.BottomMapping -> {
                        // A null session name throws `IllegalArgumentException` here, ending the
                        // effect before any file is read; after this check `sessionName` is
                        // treated as non-null.
                        requireNotNull(sessionName)
                        // The three folder listings and the distance read run concurrently. The
                        // array order centre, left, right fixes which index each side has when
                        // passed to `startBottomMappingSession`.
                        val centreFilenamesList = async {
                            rawDataFilesLoader.getScanFilenamesInOrder("data/BottomMappingDataStore/${sessionName}/Centre/")
                        }
                        val leftFilenamesList = async {
                            rawDataFilesLoader.getScanFilenamesInOrder("data/BottomMappingDataStore/${sessionName}/Left/")
                        }
                        val rightFilenamesList = async {
                            rawDataFilesLoader.getScanFilenamesInOrder("data/BottomMappingDataStore/${sessionName}/Right/")
                        }
                        val transducerDistanceFromBottom =  async {
                            val bottomMappingSessionDirectory = rawDataFilesLoader.getBottomMappingSessionDirectory(sessionName)
                            rawDataFilesLoader.getDistanceFromBottomMappingFile(bottomMappingSessionDirectory)
                        }
                        viewModel.startBottomMappingSession(
                            sessionName = sessionName,
                            filenameList = arrayOf(centreFilenamesList.await(), leftFilenamesList.await(), rightFilenamesList.await()),
                            distance = transducerDistanceFromBottom.await(),
                            screenWidthInPixel = screenWidthInPixel
                        )
                        updateLoadingState(false)
                    }

                    SonarView.BathymetricMap -> {
                        requireNotNull(sessionName)
                        val filenamesList = async {
                            rawDataFilesLoader.getScanFilenamesInOrder(directoryPath = "data/ContourMappingDataStore/${sessionName}/")
                        }
                        // `endInt` is the last index of the list, so an empty folder passes -1.
                        val list = filenamesList.await()
                        viewModel.startBathymetricSession(
                            sessionName = sessionName,
                            filenameList = list,
                            endInt = list.lastIndex,
                            screenWidthInPixel = screenWidthInPixel
                        )
                    }
                    else -> updateLoadingState(false)
                }
            }
            SonarMode.WIFI_LIVE -> {
                // Only these four views start streaming; any other view in live mode does nothing
                // here.
                when(viewModel.sonarViewState.sonarView){
                    SonarView.Fishing, SonarView.IceFishing, SonarView.Fishing3D, SonarView.DirectionalCasting -> {
                        viewModel.toggleSonarStreaming(true)
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    // Kept in its own effect so messages keep being collected for as long as the screen stays
    // composed, since `collect` suspends until the effect is cancelled.
    LaunchedEffect(Unit) {
        viewModel.toastMessage.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
