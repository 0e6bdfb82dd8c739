/*
 * Three map orientations with ordinals FRONT 0, LEFT 1, RIGHT 2.
 */
package com.velnevel.fishhunter.data

enum class MapViewOrientation { FRONT, LEFT, RIGHT }
