/*
 * Builds MappingHistoryViewModel instances for Dagger from three providers: a SavedStateHandle,
 * the user preferences repository and a LocalStoreUpdater. The constructor stores the providers,
 * and each get() resolves all three afresh and passes them to newInstance in that fixed order.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory;

import androidx.lifecycle.SavedStateHandle;

import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository;
import com.velnevel.fishhunter.core.service.LocalStoreUpdater;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MappingHistoryViewModel_Factory implements Factory<MappingHistoryViewModel> {
  /**
   * Supplies the saved state that becomes the view model's first constructor argument.
   */
  private final Provider<SavedStateHandle> stateProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  private final Provider<LocalStoreUpdater> localStoreUpdaterProvider;

  public MappingHistoryViewModel_Factory(Provider<SavedStateHandle> stateProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<LocalStoreUpdater> localStoreUpdaterProvider) {
    this.stateProvider = stateProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
    this.localStoreUpdaterProvider = localStoreUpdaterProvider;
  }

  @Override
  public MappingHistoryViewModel get() {
    // Each provider is asked once per call, so a provider that yields new objects gives each view
    // model its own.
    return newInstance(stateProvider.get(), userPreferencesRepositoryProvider.get(), localStoreUpdaterProvider.get());
  }

  public static MappingHistoryViewModel_Factory create(
      Provider<SavedStateHandle> stateProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider,
      Provider<LocalStoreUpdater> localStoreUpdaterProvider) {
    return new MappingHistoryViewModel_Factory(stateProvider, userPreferencesRepositoryProvider, localStoreUpdaterProvider);
  }

  /**
   * The argument order follows the view model constructor: state, then repository, then updater.
   */
  public static MappingHistoryViewModel newInstance(SavedStateHandle state,
      UserPreferencesRepository userPreferencesRepository, LocalStoreUpdater localStoreUpdater) {
    return new MappingHistoryViewModel(state, userPreferencesRepository, localStoreUpdater);
  }
}
