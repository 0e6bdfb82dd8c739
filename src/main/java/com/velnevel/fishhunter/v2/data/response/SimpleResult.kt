/*
 * Holds one private result string, reachable only through the data-class toString and equals.
 */
package com.velnevel.fishhunter.v2.data.response

import com.google.gson.annotations.Expose

data class SimpleResult(
    @field:Expose
    private val result: String
)
