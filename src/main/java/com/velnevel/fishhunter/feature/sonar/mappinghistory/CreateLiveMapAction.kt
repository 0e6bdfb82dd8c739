/*
 * Requests a new map in WIFI_LIVE mode, passing a null session name because no stored session is
 * opened.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

import com.velnevel.fishhunter.data.SonarMode

/**
 * Create live map
 */
internal class CreateLiveMapAction(private val onCreateMap: (SonarMode, String?) -> Unit) : () -> Unit {
    override fun invoke() {
        onCreateMap(SonarMode.WIFI_LIVE, null)
    }
}
