/*
 * Registers MappingHistoryViewModel with Dagger multibindings. KeyModule adds its fully qualified
 * class name to a set of strings, and BindsModule maps that same name to the view model as a
 * ViewModel.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class MappingHistoryViewModel_HiltModules {
  private MappingHistoryViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryViewModel";
    }
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * This StringKey must match the string KeyModule.provide returns, character for character.
     */
    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.sonar.mappinghistory.MappingHistoryViewModel")
    public abstract ViewModel binds(MappingHistoryViewModel vm);
  }
}
