/*
 * Defines a singleton Int-to-Int function returning its input as is, so -3 yields -3.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview

private object IntIdentityFunctionAlt : Function1<Int, Int> {
    override fun invoke(p1: Int): Int = p1
}
