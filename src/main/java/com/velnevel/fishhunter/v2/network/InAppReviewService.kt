/*
 * Posts a numeric rating and review text as form fields and emits the server result once.
 */
package com.velnevel.fishhunter.v2.network

import com.velnevel.fishhunter.v2.data.response.SimpleResult

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface InAppReviewService {
    /**
     * The Int rating is form-encoded as its decimal text.
     */
    @FormUrlEncoded
    @POST("SubmitAndroidReview")
    fun submitInAppReview(
        @Field("rating") rating: Int,
        @Field("content") content: String
    ): Single<SimpleResult>
}
