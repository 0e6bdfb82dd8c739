/*
 * Builds SonarListViewModel instances for Dagger, taking the user preferences repository from a
 * provider.
 */
package com.velnevel.fishhunter.feature.sonar.sonarlist;

import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SonarListViewModel_Factory implements Factory<SonarListViewModel> {
  /**
   * Resolved on each get() rather than once, so the provider decides whether view models share a
   * repository.
   */
  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  public SonarListViewModel_Factory(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public SonarListViewModel get() {
    return newInstance(userPreferencesRepositoryProvider.get());
  }

  /**
   * Just wraps the provider; nothing is resolved until get() runs.
   */
  public static SonarListViewModel_Factory create(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new SonarListViewModel_Factory(userPreferencesRepositoryProvider);
  }

  /**
   * Constructs the view model from an already resolved repository; get() calls this.
   */
  public static SonarListViewModel newInstance(
      UserPreferencesRepository userPreferencesRepository) {
    return new SonarListViewModel(userPreferencesRepository);
  }
}
