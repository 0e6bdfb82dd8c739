/*
 * Builds SonarDetailViewModel instances for Dagger, taking the user preferences repository from a
 * provider.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail;

import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SonarDetailViewModel_Factory implements Factory<SonarDetailViewModel> {
  /**
   * Kept as a provider so every get() resolves the repository at call time rather than at
   * construction.
   */
  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  public SonarDetailViewModel_Factory(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public SonarDetailViewModel get() {
    return newInstance(userPreferencesRepositoryProvider.get());
  }

  /**
   * Only wraps the given provider; nothing is resolved until get() is called.
   */
  public static SonarDetailViewModel_Factory create(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new SonarDetailViewModel_Factory(userPreferencesRepositoryProvider);
  }

  /**
   * Constructs directly from a resolved repository; get() delegates here.
   */
  public static SonarDetailViewModel newInstance(
      UserPreferencesRepository userPreferencesRepository) {
    return new SonarDetailViewModel(userPreferencesRepository);
  }
}
