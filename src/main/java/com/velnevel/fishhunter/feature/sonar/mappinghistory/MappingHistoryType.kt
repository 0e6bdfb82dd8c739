/*
 * Tells bottom-mapping history from bathymetric-map history, and HistoryTypeTitle picks its title
 * from this.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory

enum class MappingHistoryType {
    BOTTOM_MAPPING,
    BATHYMETRIC_MAP
}
