/*
 * Builds a SpeciesDetailViewModel from a stored FishSpeciesRepository provider. Each get call asks
 * the provider for a repository and passes it to newInstance, which calls the view model
 * constructor.
 */
package com.velnevel.fishhunter.feature.speciesdetail;

import com.velnevel.fishhunter.core.repository.FishSpeciesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpeciesDetailViewModel_Factory implements Factory<SpeciesDetailViewModel> {
  private final Provider<FishSpeciesRepository> repositoryProvider;

  public SpeciesDetailViewModel_Factory(Provider<FishSpeciesRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SpeciesDetailViewModel get() {
    // Every call makes a separate view model; whether they share one repository depends on what
    // the provider returns.
    return newInstance(repositoryProvider.get());
  }

  public static SpeciesDetailViewModel_Factory create(
      Provider<FishSpeciesRepository> repositoryProvider) {
    return new SpeciesDetailViewModel_Factory(repositoryProvider);
  }

  public static SpeciesDetailViewModel newInstance(FishSpeciesRepository repository) {
    return new SpeciesDetailViewModel(repository);
  }
}
