/*
 * Declares uploading a provider list string, signalling only completion or an error.
 */
package com.velnevel.fishhunter.v2.repositories

import io.reactivex.Completable

interface SourceProviderRepository {
    fun uploadSourceProviderList(providerList: String): Completable
}
