/*
 * Wraps SonarDetailViewModel's KeyModule.provide as a Dagger Factory of String with a single
 * shared instance.
 */
package com.velnevel.fishhunter.feature.sonar.sonardetail;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SonarDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static SonarDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module method yields null; here it returns a fixed class name.
    return Preconditions.checkNotNullFromProvides(SonarDetailViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class creates INSTANCE on the first call to create().
   */
  private static final class InstanceHolder {
    private static final SonarDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SonarDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
