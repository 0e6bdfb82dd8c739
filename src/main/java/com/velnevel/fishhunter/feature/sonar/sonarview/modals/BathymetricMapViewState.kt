/*
 * Lists the four stages the bathymetric map view can show.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

enum class BathymetricMapViewState {
    GET_LOCATION,
    CONNECT_SONAR_WIFI,
    STREAMING_DATA,
    FINAL_GREETING
}
