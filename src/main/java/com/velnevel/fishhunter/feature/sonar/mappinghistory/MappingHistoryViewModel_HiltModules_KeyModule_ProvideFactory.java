/*
 * Wraps MappingHistoryViewModel's KeyModule.provide as a Dagger Factory of String, handing out one
 * shared instance.
 */
package com.velnevel.fishhunter.feature.sonar.mappinghistory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MappingHistoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static MappingHistoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module method returns null; here it returns a fixed class name.
    return Preconditions.checkNotNullFromProvides(MappingHistoryViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder delays creating INSTANCE until create() first runs.
   */
  private static final class InstanceHolder {
    private static final MappingHistoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MappingHistoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
