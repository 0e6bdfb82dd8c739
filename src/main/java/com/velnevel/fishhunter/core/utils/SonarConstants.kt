/*
 * Holds compile-time constants for the sonar helpers: display grid and rendering limits, detection
 * thresholds, wifi connection settings and battery voltage bounds.
 */
package com.velnevel.fishhunter.core.utils

object SonarConstants {

    // region FH50 & FH30

    const val FH50_MAX_POWER_INDEX = 24
    const val FH50_MAX_POWER_INDEX_FOR_SHALLOW_WATER = 8
    const val FH50_MAX_SURFACE_REVERB_INDEX = 11

    const val SURFACE_REVERB_START_POSITION = 30

    // endregion

    // region Legacy Opengl

    const val MAX_SCALE_FACTOR = 5.0f
    const val MAX_ZOOM_LEVEL = 13
    /**
     * getPointCoordinates reads vertex data as GRID_HEIGHT rows of GRID_WIDTH points, each point
     * three floats.
     */
    const val GRID_WIDTH = 100
    const val GRID_HEIGHT = 200
    const val SURFACE_REVERB_RANGE_POSITION = 150
    /**
     * Equals the lowest count that getDsPic33BatteryLevel still reports above zero.
     */
    const val BATTERY_CUTOFF_VOLTAGE_INT = 182
    const val WATER_THRESHOLD = 30
    const val WEED_ESTIMATOR_MAX_THRESHOLD = 40
    const val WEED_ESTIMATOR_MIN_THRESHOLD = 40
    const val FLASHER_VIEW_COLOR_CODE_TRASH_HOLD = 14
    const val WEED_TYPE_LIMIT = 6
    const val WEED_FILTER_MAX_WINDOW_SIZE = 100

    // endregion

    // region FishHunter WiFi

    const val SONAR_WIFI_GATEWAY = "0.0.0.0"

    const val SONAR_WIFI_SSID = "FishHunterWiFi"

    const val SONAR_WIFI_IP = "192.168.1.1"

    const val SONAR_WIFI_PORT = 2000

    // endregion

    // region Experiments

    const val FH50_MAX_FISH_SENSITIVITY_INDEX = 5
    const val MAX_PING_FOR_3D_BOTTOM = 200

    // endregion

    // region Battery

    const val FH30_MAX_SONAR_VOLTAGE = 4.1f

    /**
     * getSonarBatteryLevel maps voltages at or below each minimum to 0 percent and at or above
     * each maximum to 100.
     */
    const val FH30_MIN_SONAR_VOLTAGE = 3.6f

    const val FH50_MAX_SONAR_VOLTAGE = 4.15f

    const val FH50_MIN_SONAR_VOLTAGE = 3.6378f

    // endregion
}
