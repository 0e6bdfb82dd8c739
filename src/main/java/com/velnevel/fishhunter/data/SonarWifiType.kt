/*
 * Two Wi-Fi sonar kinds, as a plain enum that carries no data.
 */
package com.velnevel.fishhunter.data

enum class SonarWifiType {
    PRO, SONAR_3D
}
