/*
 * Builds a WeatherRepository from an OpenWeatherService and a UserPreferencesRepository, both kept
 * as Providers. create() and the constructor only store the providers. get() asks each one, the
 * weather service first, and passes the pair to newInstance, which calls the constructor. No
 * instance is kept, so each get() returns a new repository.
 */
package com.velnevel.fishhunter.core.repository;

import com.velnevel.fishhunter.core.datastore.UserPreferencesRepository;
import com.velnevel.fishhunter.core.network.OpenWeatherService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WeatherRepository_Factory implements Factory<WeatherRepository> {
  private final Provider<OpenWeatherService> openWeatherServiceProvider;

  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  public WeatherRepository_Factory(Provider<OpenWeatherService> openWeatherServiceProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.openWeatherServiceProvider = openWeatherServiceProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public WeatherRepository get() {
    return newInstance(openWeatherServiceProvider.get(), userPreferencesRepositoryProvider.get());
  }

  public static WeatherRepository_Factory create(
      Provider<OpenWeatherService> openWeatherServiceProvider,
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new WeatherRepository_Factory(openWeatherServiceProvider, userPreferencesRepositoryProvider);
  }

  /**
   * The parameter order matches the constructor, weather service first and preferences repository
   * second, and get() passes them in that order.
   */
  public static WeatherRepository newInstance(OpenWeatherService openWeatherService,
      UserPreferencesRepository userPreferencesRepository) {
    return new WeatherRepository(openWeatherService, userPreferencesRepository);
  }
}
