/*
 * Builds a UserPreferencesRepository from a DataStore of UserPreferences that a Provider supplies.
 * get() takes the store from the provider when it runs and passes it to newInstance, which only
 * calls the constructor.
 */
package com.velnevel.fishhunter.core.datastore;

import androidx.datastore.core.DataStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserPreferencesRepository_Factory implements Factory<UserPreferencesRepository> {
  /**
   * The store is requested only inside get(), so none is obtained until a repository is asked for.
   */
  private final Provider<DataStore<UserPreferences>> preferencesStoreProvider;

  public UserPreferencesRepository_Factory(
      Provider<DataStore<UserPreferences>> preferencesStoreProvider) {
    this.preferencesStoreProvider = preferencesStoreProvider;
  }

  @Override
  public UserPreferencesRepository get() {
    return newInstance(preferencesStoreProvider.get());
  }

  public static UserPreferencesRepository_Factory create(
      Provider<DataStore<UserPreferences>> preferencesStoreProvider) {
    return new UserPreferencesRepository_Factory(preferencesStoreProvider);
  }

  public static UserPreferencesRepository newInstance(
      DataStore<UserPreferences> preferencesStore) {
    return new UserPreferencesRepository(preferencesStore);
  }
}
