/*
 * Returns its Int argument unchanged, usable wherever an Int mapping is required.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

internal object TopMenuSecondIdentity : (Int) -> Int {
    override fun invoke(p1: Int): Int = p1
}
