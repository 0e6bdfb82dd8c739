/*
 * Carries a help submission's issue, model and description as non-null strings.
 */
package com.velnevel.fishhunter.data

data class HelpSubmissionRequest(
    val issue: String,
    val model: String,
    val description: String,
)
