/*
 * Builds EditUnitViewModel instances for Dagger from a provider of the user preferences
 * repository.
 */
package com.velnevel.fishhunter.feature.setting.editunit;

import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EditUnitViewModel_Factory implements Factory<EditUnitViewModel> {
  /**
   * Kept as a provider rather than resolved once, so each get() takes a repository from it at that
   * moment.
   */
  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  public EditUnitViewModel_Factory(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public EditUnitViewModel get() {
    return newInstance(userPreferencesRepositoryProvider.get());
  }

  /**
   * Only wraps the given provider; nothing is resolved until get() is called.
   */
  public static EditUnitViewModel_Factory create(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new EditUnitViewModel_Factory(userPreferencesRepositoryProvider);
  }

  /**
   * Builds the view model directly from an already resolved repository; get() delegates here.
   */
  public static EditUnitViewModel newInstance(UserPreferencesRepository userPreferencesRepository) {
    return new EditUnitViewModel(userPreferencesRepository);
  }
}
