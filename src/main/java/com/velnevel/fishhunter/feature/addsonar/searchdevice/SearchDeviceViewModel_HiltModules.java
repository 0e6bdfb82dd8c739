/*
 * Registers SearchDeviceViewModel with Hilt through two Dagger modules. One binds the instance
 * into a map of ViewModel keyed by its fully qualified class name. The other contributes that same
 * name to a set of keys.
 */
package com.velnevel.fishhunter.feature.addsonar.searchdevice;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SearchDeviceViewModel_HiltModules {
  private SearchDeviceViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.addsonar.searchdevice.SearchDeviceViewModel")
    public abstract ViewModel binds(SearchDeviceViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.addsonar.searchdevice.SearchDeviceViewModel";
    }
  }
}
