/*
 * Exposes fish species data as RxJava Singles built on the injected network service: each call
 * subscribes on the IO scheduler and maps the returned DTO into a domain model with the mapping
 * extensions in the same package.
 */
package com.velnevel.fishhunter.core.repository

import com.velnevel.fishhunter.core.network.FishHunterNetworkService
import com.velnevel.fishhunter.feature.fishspecies.FishSpecies
import com.velnevel.fishhunter.feature.speciesdetail.SpeciesDetail
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import javax.inject.Inject

class FishSpeciesRepository @Inject constructor(
    private val networkService: FishHunterNetworkService
) {
    /**
     * Unwraps species_data and converts every element, so the emitted list keeps the server's size
     * and order.
     */
    fun getFishSpeciesList(): Single<List<FishSpecies>> =
        networkService
            .fetchFishSpeciesList()
            .subscribeOn(Schedulers.io())
            .map { fishSpeciesDTO -> fishSpeciesDTO.species_data.map { it.toFishSpecies() } }

    fun getSpeciesDetail(id: Int): Single<SpeciesDetail> =
        networkService
            .getFishSpeciesDetail(id)
            .subscribeOn(
                Schedulers.io()
            )
            .map { speciesDetailDTO ->
                speciesDetailDTO.species_data.toSpeciesDetail()
            }
}
