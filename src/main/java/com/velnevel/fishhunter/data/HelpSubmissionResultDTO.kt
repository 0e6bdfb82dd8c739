/*
 * Holds a help submission's result and error text, both non-null strings.
 */
package com.velnevel.fishhunter.data

data class HelpSubmissionResultDTO(
    val result: String,
    val error: String,
)
