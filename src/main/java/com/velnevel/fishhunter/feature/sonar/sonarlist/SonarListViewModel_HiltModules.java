/*
 * Registers SonarListViewModel with Dagger multibindings. KeyModule adds its fully qualified class
 * name to a set of strings, and BindsModule maps that same name to the view model as a ViewModel.
 */
package com.velnevel.fishhunter.feature.sonar.sonarlist;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SonarListViewModel_HiltModules {
  private SonarListViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.sonar.sonarlist.SonarListViewModel";
    }
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * This StringKey must equal the string KeyModule returns.
     */
    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.sonar.sonarlist.SonarListViewModel")
    public abstract ViewModel binds(SonarListViewModel vm);
  }
}
