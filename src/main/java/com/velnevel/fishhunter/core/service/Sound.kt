/*
 * Names the two sounds that playSoundFromAssets maps to raw resources.
 */
package com.velnevel.fishhunter.core.service

enum class Sound  {
        PING, DRIP
    }
