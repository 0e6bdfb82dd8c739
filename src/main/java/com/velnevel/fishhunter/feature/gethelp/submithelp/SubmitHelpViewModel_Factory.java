/*
 * Builds SubmitHelpViewModel for Dagger. get() pulls a GetHelpRepository from the stored provider
 * and passes it to the view model's constructor. The static create and newInstance methods let
 * callers build the factory or the view model without an injector.
 */
package com.velnevel.fishhunter.feature.gethelp.submithelp;

import com.velnevel.fishhunter.core.repository.GetHelpRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubmitHelpViewModel_Factory implements Factory<SubmitHelpViewModel> {
  private final Provider<GetHelpRepository> repositoryProvider;

  public SubmitHelpViewModel_Factory(Provider<GetHelpRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SubmitHelpViewModel get() {
    // Nothing is cached, so each call asks the provider again and creates a new view model.
    return newInstance(repositoryProvider.get());
  }

  public static SubmitHelpViewModel_Factory create(
      Provider<GetHelpRepository> repositoryProvider) {
    return new SubmitHelpViewModel_Factory(repositoryProvider);
  }

  /**
   * Uses the repository it is given instead of the provider.
   */
  public static SubmitHelpViewModel newInstance(GetHelpRepository repository) {
    return new SubmitHelpViewModel(repository);
  }
}
