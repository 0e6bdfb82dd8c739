/*
 * Submits an in-app review rating through the review service on the IO scheduler, leaving the
 * written content blank.
 */
package com.velnevel.fishhunter.v2.repositories

import com.velnevel.fishhunter.v2.data.response.SimpleResult
import com.velnevel.fishhunter.v2.network.InAppReviewService

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class InAppReviewRepositoryImpl(private val inAppReviewService: InAppReviewService): InAppReviewRepository {
    override fun submitInAppReview(rating: Int): Single<SimpleResult> {
        // Subscribing runs the service call on the IO scheduler, so callers need not switch
        // threads themselves.
        return inAppReviewService.submitInAppReview(
            rating = rating,
            content = ""
        ).subscribeOn(Schedulers.io())
    }
}
