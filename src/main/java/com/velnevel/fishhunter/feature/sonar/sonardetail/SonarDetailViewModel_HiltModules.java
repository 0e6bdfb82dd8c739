/*
 * Registers SonarDetailViewModel with Dagger multibindings. KeyModule contributes its fully
 * qualified class name to a set of strings, and BindsModule maps that same name to the view model
 * as a ViewModel.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SonarDetailViewModel_HiltModules {
  private SonarDetailViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.sonar.sonardetail.SonarDetailViewModel";
    }
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Keep this StringKey equal to the string KeyModule.provide returns.
     */
    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.sonar.sonardetail.SonarDetailViewModel")
    public abstract ViewModel binds(SonarDetailViewModel vm);
  }
}
