/*
 * Registers SettingViewModel with Dagger multibindings. KeyModule adds its class name to a set of
 * strings, and BindsModule puts the instance into a ViewModel map under that same name.
 */
package com.velnevel.fishhunter.feature.setting;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class SettingViewModel_HiltModules {
  private SettingViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.setting.SettingViewModel";
    }
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * This key must stay identical to the string KeyModule returns.
     */
    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.setting.SettingViewModel")
    public abstract ViewModel binds(SettingViewModel vm);
  }
}
