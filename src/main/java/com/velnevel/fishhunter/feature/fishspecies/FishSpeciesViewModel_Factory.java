/*
 * Builds FishSpeciesViewModel for Dagger. Each get() call takes a FishSpeciesRepository from the
 * stored provider and passes it to the view model's constructor. The static create and newInstance
 * methods build the factory or the view model directly.
 */
package com.velnevel.fishhunter.feature.fishspecies;

import com.velnevel.fishhunter.core.repository.FishSpeciesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FishSpeciesViewModel_Factory implements Factory<FishSpeciesViewModel> {
  private final Provider<FishSpeciesRepository> repositoryProvider;

  public FishSpeciesViewModel_Factory(Provider<FishSpeciesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public FishSpeciesViewModel get() {
    // Returns a new view model on each call; this class keeps no instance between calls.
    return newInstance(repositoryProvider.get());
  }

  public static FishSpeciesViewModel_Factory create(
      Provider<FishSpeciesRepository> repositoryProvider) {
    return new FishSpeciesViewModel_Factory(repositoryProvider);
  }

  /**
   * Uses the given repository and skips the provider.
   */
  public static FishSpeciesViewModel newInstance(FishSpeciesRepository repository) {
    return new FishSpeciesViewModel(repository);
  }
}
