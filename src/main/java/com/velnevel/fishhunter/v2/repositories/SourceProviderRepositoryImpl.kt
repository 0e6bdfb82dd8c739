/*
 * Uploads the provider list string through the source provider service unchanged, scheduling the
 * work on IO.
 */
package com.velnevel.fishhunter.v2.repositories

import com.velnevel.fishhunter.v2.network.SourceProviderService

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

class SourceProviderRepositoryImpl(private val sourceProviderService: SourceProviderService): SourceProviderRepository {
    override fun uploadSourceProviderList(providerList: String): Completable {
        // Results arrive on that IO thread unless the caller adds observeOn.
        return sourceProviderService.uploadSourceProviderList(providerList)
            .subscribeOn(Schedulers.io())
    }
}
