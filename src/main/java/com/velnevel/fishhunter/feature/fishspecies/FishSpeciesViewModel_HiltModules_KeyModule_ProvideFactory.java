/*
 * Gives Dagger the FishSpeciesViewModel key string from one shared factory object, checking each
 * time that the module did not return null.
 */
package com.velnevel.fishhunter.feature.fishspecies;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class FishSpeciesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static FishSpeciesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // A null from KeyModule.provide makes this throw NullPointerException.
    return Preconditions.checkNotNullFromProvides(FishSpeciesViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * INSTANCE is built lazily on the first create() call and only once, thread-safe through class
   * initialization.
   */
  private static final class InstanceHolder {
    private static final FishSpeciesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FishSpeciesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
