/*
 * Registers SpeciesDetailViewModel with Dagger by its fully qualified class name. BindsModule
 * binds the view model into a map of ViewModel entries keyed by that name, and KeyModule
 * contributes the same name to a set of strings.
 */
package com.velnevel.fishhunter.feature.speciesdetail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SpeciesDetailViewModel_HiltModules {
  private SpeciesDetailViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key and the string from KeyModule spell the same class name and must change
     * together.
     */
    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.speciesdetail.SpeciesDetailViewModel")
    public abstract ViewModel binds(SpeciesDetailViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.speciesdetail.SpeciesDetailViewModel";
    }
  }
}
