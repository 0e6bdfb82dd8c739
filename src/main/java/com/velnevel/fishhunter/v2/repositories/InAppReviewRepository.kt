/*
 * Declares submitting an in-app review rating, answered asynchronously with a simple result.
 */
package com.velnevel.fishhunter.v2.repositories

import com.velnevel.fishhunter.v2.data.response.SimpleResult

import io.reactivex.Single

interface InAppReviewRepository {
    fun submitInAppReview(rating: Int): Single<SimpleResult>
}
