/*
 * Supplies the weather view model's key string from KeyModule to Dagger via a single reused
 * factory.
 */
package com.velnevel.fishhunter.feature.weather;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class WeatherViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static WeatherViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The instance lives in a holder class that the JVM initializes on first access, so only one
    // is ever created.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // The null check throws on a null result; provide returns a fixed string, so it never fires.
    return Preconditions.checkNotNullFromProvides(WeatherViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final WeatherViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WeatherViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
