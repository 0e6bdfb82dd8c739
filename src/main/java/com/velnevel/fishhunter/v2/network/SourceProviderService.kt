/*
 * Uploads a provider list, already serialized into one string, as a single form field. The
 * Completable returns no body.
 */
package com.velnevel.fishhunter.v2.network

import io.reactivex.Completable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface SourceProviderService {

    @FormUrlEncoded
    @POST("uploadMapTileSourceData")
    fun uploadSourceProviderList(
        @Field("provider_list") providerList: String
    ) : Completable

}
