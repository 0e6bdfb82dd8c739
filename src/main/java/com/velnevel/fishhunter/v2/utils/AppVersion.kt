package com.velnevel.fishhunter.v2.utils

import com.velnevel.fishhunter.data.AppInstanceData
import com.velnevel.fishhunter.utils.NewCommonFunctions
import com.velnevel.fishhunter.v2.FishHunterApplication

/**
 * Flags an app upgrade when the server's latest version is newer than the installed one.
 */
fun checkAppVersion(latestVersion: String) {
    val currentVersion = FishHunterApplication.instance.currentAppVersion
    if (currentVersion != latestVersion && NewCommonFunctions.checkIfLatestIsNewerThanCurrent(currentVersion, latestVersion)) {
        AppInstanceData.LATEST_FISHHUNTER_VERSION = latestVersion
        AppInstanceData.NEED_FISHHUNTER_UPGRADE = true
    }
}
