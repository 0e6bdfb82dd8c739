/*
 * Supplies the sonar view model's key string from KeyModule to Dagger through one shared factory
 * object.
 */
package com.velnevel.fishhunter.feature.sonar.sonarview;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SonarViewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static SonarViewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder loads on the first create call, so the single instance is made lazily and
    // only once.
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // The check throws if provide returns null; here provide returns a constant, so it passes.
    return Preconditions.checkNotNullFromProvides(SonarViewViewModel_HiltModules.KeyModule.provide());
  }

  private static final class InstanceHolder {
    private static final SonarViewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SonarViewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
