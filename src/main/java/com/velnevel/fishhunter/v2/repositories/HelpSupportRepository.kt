/*
 * Declares submitting a support form from an issue, sonar model and content, yielding the server
 * result.
 */
package com.velnevel.fishhunter.v2.repositories

import com.velnevel.fishhunter.v2.data.response.SimpleResult

import io.reactivex.Single

interface HelpSupportRepository {
    fun submitSupportForm(issue: String, sonarModel: String, supportContent: String): Single<SimpleResult>
}
