/*
 * Wraps SonarListViewModel's KeyModule.provide as a Dagger Factory of String, served from one
 * shared instance.
 */
package com.velnevel.fishhunter.feature.sonar.sonarlist;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SonarListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static SonarListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws if the module method returns null; here it returns a fixed class name.
    return Preconditions.checkNotNullFromProvides(SonarListViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder creates INSTANCE on first use of create().
   */
  private static final class InstanceHolder {
    private static final SonarListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SonarListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
