/*
 * Lists three screen speeds from LOW to HIGH, so ordinal runs from 0 for LOW to 2 for HIGH.
 */
package com.velnevel.fishhunter.data

enum class ScreenSpeed {
    LOW,
    MEDIUM,
    HIGH;
}
