/*
 * Submits the help form on the IO scheduler and turns the server's textual result into success or
 * failure, so callers see either Unit or an error.
 */
package com.velnevel.fishhunter.core.repository

import com.velnevel.fishhunter.core.network.FishHunterNetworkService
import com.velnevel.fishhunter.data.HelpSubmissionRequest
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject

class GetHelpRepository @Inject constructor(private val networkService: FishHunterNetworkService) {
    fun submitHelpForm(request: HelpSubmissionRequest): Single<Unit> =
        networkService
            .submitSupportForm(request)
            .subscribeOn(Schedulers.io())
            .flatMap {
                // Only the exact string "true" counts as success; "True" or "1" fall through to
                // the error.
                if (it.result == "true") {
                    Single.just(Unit)
                } else {
                    Single.error<Unit>(IllegalStateException("Failed to submit help form"))
                }
            }
}
