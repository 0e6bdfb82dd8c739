/*
 * Supplies the ChooseSonarViewModel key string to Dagger from one shared factory object. Every
 * call checks that KeyModule.provide did not return null.
 */
package com.velnevel.fishhunter.feature.addsonar.choosesonar;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ChooseSonarViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static ChooseSonarViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(ChooseSonarViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * INSTANCE is built once, when create() first touches this class. JVM class initialization makes
   * that single creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final ChooseSonarViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChooseSonarViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
