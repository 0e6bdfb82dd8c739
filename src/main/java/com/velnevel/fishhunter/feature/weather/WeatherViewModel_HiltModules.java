/*
 * Registers WeatherViewModel with Dagger under its fully qualified class name. BindsModule places
 * it in a String-keyed map of ViewModel bindings, and KeyModule puts the same name into a set of
 * strings.
 */
package com.velnevel.fishhunter.feature.weather;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class WeatherViewModel_HiltModules {
  private WeatherViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key string here and the one KeyModule returns are the same name and must stay equal.
     */
    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.weather.WeatherViewModel")
    public abstract ViewModel binds(WeatherViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.weather.WeatherViewModel";
    }
  }
}
