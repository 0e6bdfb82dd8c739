/*
 * Integer codes for the three map display styles: street, satellite and bathymetry.
 */
package com.velnevel.fishhunter.v2.enum_

enum class MapType(val value: Int) {
    STREET_VIEW(0),
    SATELLITE_VIEW(1),
    BATHYMETRY_VIEW(2)
}
