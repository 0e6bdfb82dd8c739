/*
 * Error reply read by Gson; resultBool is true only when result reads "true", ignoring case.
 */
package com.velnevel.fishhunter.v2.data.response

import com.google.gson.annotations.Expose

data class ApiError(
    @field:Expose private val result: String,
    @field:Expose val error: String?
) {

    val resultBool: Boolean
        get() = java.lang.Boolean.parseBoolean(result)

}
