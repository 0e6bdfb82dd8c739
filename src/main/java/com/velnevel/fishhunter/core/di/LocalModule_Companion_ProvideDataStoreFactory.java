/*
 * Supplies the DataStore of UserPreferences by passing a Context from its provider to
 * LocalModule.Companion.provideDataStore. This is the same type that
 * UserPreferencesRepository_Factory takes as its input.
 */
package com.velnevel.fishhunter.core.di;

import android.content.Context;

import androidx.datastore.core.DataStore;

import com.velnevel.fishhunter.core.datastore.UserPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocalModule_Companion_ProvideDataStoreFactory implements Factory<DataStore<UserPreferences>> {
  private final Provider<Context> appContextProvider;

  public LocalModule_Companion_ProvideDataStoreFactory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public DataStore<UserPreferences> get() {
    return provideDataStore(appContextProvider.get());
  }

  public static LocalModule_Companion_ProvideDataStoreFactory create(
      Provider<Context> appContextProvider) {
    return new LocalModule_Companion_ProvideDataStoreFactory(appContextProvider);
  }

  public static DataStore<UserPreferences> provideDataStore(Context appContext) {
    // A null from provideDataStore becomes a NullPointerException at this point, so a null store
    // is never returned.
    return Preconditions.checkNotNullFromProvides(LocalModule.Companion.provideDataStore(appContext));
  }
}
