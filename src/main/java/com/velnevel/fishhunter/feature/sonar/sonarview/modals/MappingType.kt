/*
 * Names the two mapping types, reeling and trolling, with no further data.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview.modals

/**
 * Mapping type.
 */
internal enum class MappingType {
    REELING,
    TROLLING
}
