/*
 * Lists the four steps of the bottom mapping wizard, in advancing order.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

enum class BottomMapViewState {
    INSTRUCTION,
    ENTER_DISTANCE,
    ADD_GPS,
    MAPPING_COUNTER
}
