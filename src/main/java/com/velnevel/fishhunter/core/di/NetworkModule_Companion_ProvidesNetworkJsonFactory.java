/*
 * Supplies the kotlinx.serialization Json instance from
 * NetworkModule.Companion.providesNetworkJson, and throws a NullPointerException if that method
 * returns null.
 */
package com.velnevel.fishhunter.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

public final class NetworkModule_Companion_ProvidesNetworkJsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    return providesNetworkJson();
  }

  public static NetworkModule_Companion_ProvidesNetworkJsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Json providesNetworkJson() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.Companion.providesNetworkJson());
  }

  /**
   * Holds the one factory object that create() returns. The JVM creates it when create() first
   * touches this class.
   */
  private static final class InstanceHolder {
    private static final NetworkModule_Companion_ProvidesNetworkJsonFactory INSTANCE = new NetworkModule_Companion_ProvidesNetworkJsonFactory();
  }
}
