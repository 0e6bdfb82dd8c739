/*
 * Supplies the SubmitHelpViewModel key string to Dagger from one shared factory, with a null check
 * on every call.
 */
package com.velnevel.fishhunter.feature.gethelp.submithelp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SubmitHelpViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static SubmitHelpViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws NullPointerException if KeyModule.provide returns null.
    return Preconditions.checkNotNullFromProvides(SubmitHelpViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class creates INSTANCE once, on the first create() call, and JVM class
   * initialization makes that creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final SubmitHelpViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SubmitHelpViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
