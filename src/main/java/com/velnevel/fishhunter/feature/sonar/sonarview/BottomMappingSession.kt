package com.velnevel.fishhunter.feature.sonar.sonarview

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Runs a bottom mapping session: maps the session files of every range in parallel,
 * then sets the mapping distance, starts drawing and updates the scan panel.
 */
suspend fun CoroutineScope.runBottomMappingSession(
    filenameList: Array<List<String>>,
    model: SonarViewViewModel,
    distance: Float,
    screenWidthInPixel: Float,
    sessionName: String
) {
    // Start bottom mapping
    val deferredTasks = mutableListOf<Deferred<*>>()

    // Set on the caller before its task starts, so each range's size is set before any mapping
    // runs.
    filenameList.forEachIndexed { index, filesToMap ->
        model.setDataSizeNeeded(index, screenWidthInPixel)

        // One task per range, all running at once in the caller's scope.
        val task = async {
            // Map the files of this range for use during the live drawing
            mapSessionFile(
                model = model,
                sessionName = sessionName,
                filesToMap = filesToMap,
                rangeIndex = index
            )
        }

        deferredTasks.add(task)
    }
    // Wait for each range in order
    deferredTasks.forEach { it.await() }

    // Reached only once every range has mapped; if one fails, await rethrows and drawing never
    // starts.
    model.setBottomMappingDistance(distance)
    model.triggerStartDrawing(true)
    model.updateScanPanel()
    model.toggleIsLoadingResources(false)
}
