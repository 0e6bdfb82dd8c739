/*
 * Holds one constant switch, shouldMatchiOS, which is always true.
 */
package com.velnevel.fishhunter.core.utils

object FeatureFlag {
    val shouldMatchiOS: Boolean = true
}
