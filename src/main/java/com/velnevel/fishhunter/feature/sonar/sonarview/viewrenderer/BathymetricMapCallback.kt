/*
 * Calls the map renderer makes to its host: stop drawing, or reload history by timestamp.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.viewrenderer

interface BathymetricMapCallback {

    fun stopDrawing()

    fun refreshScanFileForHistory(timestampString: String)
}
