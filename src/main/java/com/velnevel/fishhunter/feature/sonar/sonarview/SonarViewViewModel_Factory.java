/*
 * Builds a SonarViewViewModel on demand from four injected dependencies. The constructor and
 * create only store the providers without calling them. Each get call then pulls one value from
 * every provider and hands them to newInstance, which is the one place that calls the view model
 * constructor. The arguments go in the order state, preferences, location, store updater, matching
 * that constructor.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview;

import androidx.lifecycle.SavedStateHandle;

import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository;
import com.velnevel.fishhunter.core.service.LocalStoreUpdater;
import com.velnevel.fishhunter.core.service.LocationProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SonarViewViewModel_Factory implements Factory<SonarViewViewModel> {
  /**
   * Kept unresolved until get runs, so each provider alone decides whether it returns a shared
   * object or a new one.
   */
  private final Provider<SavedStateHandle> stateProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<LocationProvider> locationProvider;

  private final Provider<LocalStoreUpdater> localStoreUpdaterProvider;

  public SonarViewViewModel_Factory(Provider<SavedStateHandle> stateProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<LocationProvider> locationProvider,
      Provider<LocalStoreUpdater> localStoreUpdaterProvider) {
    this.stateProvider = stateProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.locationProvider = locationProvider;
    this.localStoreUpdaterProvider = localStoreUpdaterProvider;
  }

  @Override
  public SonarViewViewModel get() {
    // A new view model is built on every call; nothing here keeps the previous result.
    return newInstance(stateProvider.get(), userPreferencesRepositoryProvider.get(), locationProvider.get(), localStoreUpdaterProvider.get());
  }

  public static SonarViewViewModel_Factory create(Provider<SavedStateHandle> stateProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<LocationProvider> locationProvider,
      Provider<LocalStoreUpdater> localStoreUpdaterProvider) {
    return new SonarViewViewModel_Factory(stateProvider, userPreferencesRepositoryProvider, locationProvider, localStoreUpdaterProvider);
  }

  /**
   * Lets a caller that already holds all four dependencies build the view model without going
   * through providers.
   */
  public static SonarViewViewModel newInstance(SavedStateHandle state,
      UserPreferencesRepository userPreferencesRepository, LocationProvider locationProvider,
      LocalStoreUpdater localStoreUpdater) {
    return new SonarViewViewModel(state, userPreferencesRepository, locationProvider, localStoreUpdater);
  }
}
