/*
 * Creates OpenWeatherNetwork objects with the no-argument constructor. The factory itself is a
 * single object built lazily in InstanceHolder, but each get() or newInstance() call returns a
 * fresh OpenWeatherNetwork.
 */
package com.velnevel.fishhunter.core.network;

import dagger.internal.Factory;

public final class OpenWeatherNetwork_Factory implements Factory<OpenWeatherNetwork> {
  @Override
  public OpenWeatherNetwork get() {
    return newInstance();
  }

  public static OpenWeatherNetwork_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OpenWeatherNetwork newInstance() {
    return new OpenWeatherNetwork();
  }

  private static final class InstanceHolder {
    private static final OpenWeatherNetwork_Factory INSTANCE = new OpenWeatherNetwork_Factory();
  }
}
