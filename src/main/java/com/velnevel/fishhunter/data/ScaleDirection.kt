/*
 * Names the two scale directions, LEFT and RIGHT.
 */
package com.velnevel.fishhunter.data

enum class ScaleDirection {
    LEFT,
    RIGHT;
}
