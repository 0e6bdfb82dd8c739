/*
 * Registers EditUnitViewModel with Dagger multibindings. KeyModule contributes its fully qualified
 * class name to a set of strings, and BindsModule maps that same name to the view model as a
 * ViewModel.
 */
package com.velnevel.fishhunter.feature.setting.editunit;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class EditUnitViewModel_HiltModules {
  private EditUnitViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.velnevel.fishhunter.feature.setting.editunit.EditUnitViewModel";
    }
  }

  @Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * This StringKey must equal the string KeyModule.provide returns.
     */
    @Binds
    @IntoMap
    @StringKey("com.velnevel.fishhunter.feature.setting.editunit.EditUnitViewModel")
    public abstract ViewModel binds(EditUnitViewModel vm);
  }
}
