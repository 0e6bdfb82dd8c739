/*
 * Fixed set of two color-code options, ordinals COLOR 0, ORANGE 1.
 */
package com.velnevel.fishhunter.data

enum class Fishing3dColorCode { COLOR, ORANGE }
