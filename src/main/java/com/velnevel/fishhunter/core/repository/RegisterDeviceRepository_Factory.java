/*
 * Builds a RegisterDeviceRepository from three dependencies, each held as a Provider: a Context, a
 * FishHunterNetworkService and a UserPreferencesRepository. Nothing is requested when the factory
 * is constructed or by create(). get() asks all three providers and passes the results to
 * newInstance in constructor order. Each get() call asks the providers again and returns a new
 * repository.
 */
package com.velnevel.fishhunter.core.repository;

import android.content.Context;

import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository;
import com.velnevel.fishhunter.core.network.FishHunterNetworkService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RegisterDeviceRepository_Factory implements Factory<RegisterDeviceRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<FishHunterNetworkService> fishHunterNetworkServiceProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  public RegisterDeviceRepository_Factory(Provider<Context> contextProvider,
      Provider<FishHunterNetworkService> fishHunterNetworkServiceProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.fishHunterNetworkServiceProvider = fishHunterNetworkServiceProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public RegisterDeviceRepository get() {
    // Arguments are evaluated left to right, so the context is obtained first, then the network
    // service, then the preferences repository. If an earlier provider throws, the later ones are
    // never asked.
    return newInstance(contextProvider.get(), fishHunterNetworkServiceProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static RegisterDeviceRepository_Factory create(Provider<Context> contextProvider,
      Provider<FishHunterNetworkService> fishHunterNetworkServiceProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new RegisterDeviceRepository_Factory(contextProvider, fishHunterNetworkServiceProvider, userPreferencesRepositoryProvider);
  }

  public static RegisterDeviceRepository newInstance(Context context,
      FishHunterNetworkService fishHunterNetworkService,
      UserPreferencesRepository userPreferencesRepository) {
    return new RegisterDeviceRepository(context, fishHunterNetworkService, userPreferencesRepository);
  }
}
