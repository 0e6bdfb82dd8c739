/*
 * Registers SubmitHelpViewModel with Hilt through two Dagger modules. One binds the instance into
 * a map of ViewModel keyed by its class name. The other puts that same class-name string into a
 * set of keys.
 */
package com.velnevel.fishhunter.feature.gethelp.submithelp;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SubmitHelpViewModel_HiltModules {
  private SubmitHelpViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.gethelp.submithelp.SubmitHelpViewModel")
    public abstract ViewModel binds(SubmitHelpViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.gethelp.submithelp.SubmitHelpViewModel";
    }
  }
}
