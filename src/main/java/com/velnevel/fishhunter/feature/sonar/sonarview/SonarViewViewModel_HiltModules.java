/*
 * Registers SonarViewViewModel with Dagger under its fully qualified class name. BindsModule
 * enters the view model into a String-keyed map of ViewModel bindings, and KeyModule adds the same
 * name to a set of strings.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SonarViewViewModel_HiltModules {
  private SonarViewViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key text is the same string KeyModule returns; keep both in step if the class is renamed
     * or moved.
     */
    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.sonar.sonarview.SonarViewViewModel")
    public abstract ViewModel binds(SonarViewViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.sonar.sonarview.SonarViewViewModel";
    }
  }
}
