/*
 * Registers ChooseSonarViewModel with Hilt through two Dagger modules. BindsModule puts the
 * instance into a map of ViewModel keyed by its class name. KeyModule adds that same class-name
 * string to a set of keys.
 */
package com.velnevel.fishhunter.feature.addsonar.choosesonar;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class ChooseSonarViewModel_HiltModules {
  private ChooseSonarViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.addsonar.choosesonar.ChooseSonarViewModel")
    public abstract ViewModel binds(ChooseSonarViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.addsonar.choosesonar.ChooseSonarViewModel";
    }
  }
}
