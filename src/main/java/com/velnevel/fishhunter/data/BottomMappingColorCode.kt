/*
 * An enum with two values that selects the COLOR or the GREEN bottom-mapping color code.
 */
package com.velnevel.fishhunter.data

enum class BottomMappingColorCode {
    COLOR,
    GREEN
}
