/*
 * Enumerates the two secondary-button states, CANCEL and DONE.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

internal enum class SecondaryButtonState {
    CANCEL,
    DONE;
}
