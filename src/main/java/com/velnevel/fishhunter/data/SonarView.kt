/*
 * Lists the sonar display modes and pairs each with a string resource for its name and a drawable
 * for its picture; SonarType picks which modes a model offers. The entry order here, not a model's
 * list order, is what ordinal and values() follow.
 */
package com.velnevel.fishhunter.data

import com.velnevel.fishhunter.R

enum class SonarView(
    val nameRes: Int,
    val imageRes: Int,
) {
    Fishing(
        R.string.sonar_view_fishing,
        R.drawable.sonar_view_fishing
    ),
    IceFishing(
        R.string.sonar_view_ice_fishing,
        R.drawable.sonar_view_icefishing,
    ),
    BathymetricMap(
        R.string.sonar_view_bathymetric_map,
        R.drawable.sonar_view_bathymetric,
    ),
    Fishing3D(
        R.string.sonar_view_3d_fishing,
        R.drawable.sonar_view_3d_fishing,
    ),
    BottomMapping(
        R.string.sonar_view_bottom_mapping,
        R.drawable.sonar_view_bottommapping
    ),
    DirectionalCasting(
        R.string.sonar_view_directional_casting,
        R.drawable.sonar_view_directionalview,
    )
}
