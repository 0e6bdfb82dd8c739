/*
 * Registers FishSpeciesViewModel with Hilt using two Dagger modules. BindsModule maps the
 * class-name string to the instance as a ViewModel. KeyModule adds that same string to a set of
 * keys.
 */
package com.velnevel.fishhunter.feature.fishspecies;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class FishSpeciesViewModel_HiltModules {
  private FishSpeciesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.fishspecies.FishSpeciesViewModel")
    public abstract ViewModel binds(FishSpeciesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.fishspecies.FishSpeciesViewModel";
    }
  }
}
