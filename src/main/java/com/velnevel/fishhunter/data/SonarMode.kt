/*
 * Enumerates four sonar modes: BT_LIVE, WIFI_LIVE, HISTORY and DEMO.
 */
package com.velnevel.fishhunter.data

enum class SonarMode {
    BT_LIVE, HISTORY, DEMO, WIFI_LIVE
}
