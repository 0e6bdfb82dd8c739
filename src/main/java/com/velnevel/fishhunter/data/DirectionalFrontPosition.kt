/*
 * Int constants for four sides, numbered 0 to 3 in bottom, right, top, left order.
 */
package com.velnevel.fishhunter.data

object DirectionalFrontPosition {
    const val BOTTOM = 0
    const val RIGHT = 1
    const val TOP = 2
    const val LEFT = 3
}
