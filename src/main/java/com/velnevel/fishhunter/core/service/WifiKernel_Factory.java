/*
 * Supplies WifiKernel objects that need no dependencies. create() returns one shared factory from
 * a lazily loaded holder class, yet every get() constructs a new WifiKernel.
 */
package com.velnevel.fishhunter.core.service;

import dagger.internal.Factory;

public final class WifiKernel_Factory implements Factory<WifiKernel> {
  @Override
  public WifiKernel get() {
    return newInstance();
  }

  public static WifiKernel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WifiKernel newInstance() {
    return new WifiKernel();
  }

  private static final class InstanceHolder {
    private static final WifiKernel_Factory INSTANCE = new WifiKernel_Factory();
  }
}
