/*
 * Wraps an API reply; resultBool is true only when result is "true", ignoring case.
 */
package com.velnevel.fishhunter.data

data class ApiError(private val result: String, val error: String?)
{
    val resultBool: Boolean
        get() = result.toBoolean()
}
