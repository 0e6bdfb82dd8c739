/*
 * Classifies a SonarMode, where both BT_LIVE and WIFI_LIVE count as live.
 */
package com.velnevel.fishhunter.data

fun SonarMode.isWifiLiveMode() = this == SonarMode.WIFI_LIVE
fun SonarMode.isLiveMode() = this == SonarMode.BT_LIVE || isWifiLiveMode()
