/*
 * Hands Dagger the species detail key string from KeyModule through a factory that exists only
 * once.
 */
package com.velnevel.fishhunter.feature.speciesdetail;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SpeciesDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static SpeciesDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The nested holder class is initialized on first use, which creates the shared instance
    // lazily, once and without explicit locking.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // The null check would throw if provide ever returned null; the constant string always passes
    // it.
    return Preconditions.checkNotNullFromProvides(SpeciesDetailViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final SpeciesDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SpeciesDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
