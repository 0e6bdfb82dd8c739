/*
 * Hands Dagger the SearchDeviceViewModel key string from a single shared factory, with a null
 * check on each call.
 */
package com.velnevel.fishhunter.feature.addsonar.searchdevice;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SearchDeviceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static SearchDeviceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Throws NullPointerException if KeyModule.provide ever returns null; otherwise it returns the
    // string unchanged.
    return Preconditions.checkNotNullFromProvides(SearchDeviceViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The nested holder defers creating INSTANCE until create() first runs. Class initialization
   * then guarantees one thread-safe creation.
   */
  private static final class InstanceHolder {
    private static final SearchDeviceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SearchDeviceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
