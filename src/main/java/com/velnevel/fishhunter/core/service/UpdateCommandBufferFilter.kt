/*
 * Predicate that is true only for the exact token $R.
 */
package com.velnevel.fishhunter.core.service

internal object UpdateCommandBufferFilter : (String) -> Boolean {
    override fun invoke(token: String) = token == "\$R"
}
