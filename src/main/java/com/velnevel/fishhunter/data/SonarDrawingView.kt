/*
 * Lists the sonar screen modes, plus NONE, which names none of them.
 */
package com.velnevel.fishhunter.data

enum class SonarDrawingView {
    RAW_DATA,
    FISH_VIEW,
    FLASHER_VIEW,
    BATHYMETRIC_MAP,
    FISHING_3D,
    BOTTOM_MAPPING,
    DIRECTIONAL_VIEW,
    NONE
}
