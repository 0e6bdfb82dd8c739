/*
 * Builds a FishSpeciesRepository from a FishHunterNetworkService that its provider supplies when
 * get() runs.
 */
package com.velnevel.fishhunter.core.repository;

import com.velnevel.fishhunter.core.network.FishHunterNetworkService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FishSpeciesRepository_Factory implements Factory<FishSpeciesRepository> {
  /**
   * Because this is a Provider, the service is requested only inside get(), once for each
   * repository built.
   */
  private final Provider<FishHunterNetworkService> networkServiceProvider;

  public FishSpeciesRepository_Factory(
      Provider<FishHunterNetworkService> networkServiceProvider) {
    this.networkServiceProvider = networkServiceProvider;
  }

  @Override
  public FishSpeciesRepository get() {
    // newInstance can also be called directly with a service, without going through this provider.
    return newInstance(networkServiceProvider.get());
  }

  public static FishSpeciesRepository_Factory create(
      Provider<FishHunterNetworkService> networkServiceProvider) {
    return new FishSpeciesRepository_Factory(networkServiceProvider);
  }

  public static FishSpeciesRepository newInstance(FishHunterNetworkService networkService) {
    return new FishSpeciesRepository(networkService);
  }
}
