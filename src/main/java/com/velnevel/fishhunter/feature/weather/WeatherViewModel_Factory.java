/*
 * Builds a WeatherViewModel from three injected providers for the weather repository, location and
 * user preferences. The constructor and create only store the providers. Each get resolves all
 * three and passes them to newInstance, which calls the view model constructor in that same order.
 */
package com.velnevel.fishhunter.feature.weather;

import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository;
import com.velnevel.fishhunter.core.repository.WeatherRepository;
import com.velnevel.fishhunter.core.service.LocationProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WeatherViewModel_Factory implements Factory<WeatherViewModel> {
  /**
   * None of the providers is called until get, so creating the factory creates none of the three
   * dependencies.
   */
  private final Provider<WeatherRepository> weatherRepositoryProvider;

  private final Provider<LocationProvider> locationProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  public WeatherViewModel_Factory(Provider<WeatherRepository> weatherRepositoryProvider,
      Provider<LocationProvider> locationProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.weatherRepositoryProvider = weatherRepositoryProvider;
    this.locationProvider = locationProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public WeatherViewModel get() {
    // Nothing is cached here, so every call constructs a separate WeatherViewModel.
    return newInstance(weatherRepositoryProvider.get(), locationProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static WeatherViewModel_Factory create(
      Provider<WeatherRepository> weatherRepositoryProvider,
      Provider<LocationProvider> locationProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new WeatherViewModel_Factory(weatherRepositoryProvider, locationProvider, userPreferencesRepositoryProvider);
  }

  /**
   * A direct path for callers that already hold the three dependencies; it skips the providers.
   */
  public static WeatherViewModel newInstance(WeatherRepository weatherRepository,
      LocationProvider locationProvider,
      UserPreferencesRepository userPreferencesRepository) {
    return new WeatherViewModel(weatherRepository, locationProvider, userPreferencesRepository);
  }
}
