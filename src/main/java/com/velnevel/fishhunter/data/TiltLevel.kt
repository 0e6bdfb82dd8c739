/*
 * Two tilt settings, MED and FULL; no other level exists.
 */
package com.velnevel.fishhunter.data

enum class TiltLevel {
    MED,
    FULL,
}
