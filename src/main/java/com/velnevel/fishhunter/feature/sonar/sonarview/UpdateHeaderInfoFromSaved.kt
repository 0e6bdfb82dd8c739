/*
 * Refreshes the view model's header info from a saved ping by delegating to updateHeaderInfo.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

import com.velnevel.fishhunter.core.sonar.SinglePingData

internal fun SonarViewViewModel.updateHeaderInfoFromSaved(singlePingData: SinglePingData) {
    updateHeaderInfo(singlePingData)
}
