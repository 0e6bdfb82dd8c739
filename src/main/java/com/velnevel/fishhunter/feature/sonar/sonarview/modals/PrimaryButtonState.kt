/*
 * Two values, START and RESTART, naming the primary button's state.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

internal enum class PrimaryButtonState {
    START,
    RESTART,
}
