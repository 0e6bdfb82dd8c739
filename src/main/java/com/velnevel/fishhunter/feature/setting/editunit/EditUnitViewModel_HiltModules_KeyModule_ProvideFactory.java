/*
 * Exposes KeyModule.provide as a Dagger Factory of String, handed out as one shared, lazily
 * created instance.
 */
package com.velnevel.fishhunter.feature.setting.editunit;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EditUnitViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static EditUnitViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if KeyModule.provide returns null; here it returns a fixed class name.
    return Preconditions.checkNotNullFromProvides(EditUnitViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class defers creating INSTANCE until create() first runs.
   */
  private static final class InstanceHolder {
    private static final EditUnitViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EditUnitViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
