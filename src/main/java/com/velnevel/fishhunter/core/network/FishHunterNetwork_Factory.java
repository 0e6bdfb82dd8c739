/*
 * Creates FishHunterNetwork objects through the no-argument constructor. create() returns one
 * shared factory held in InstanceHolder, while get() and newInstance() each build a new
 * FishHunterNetwork on every call.
 */
package com.velnevel.fishhunter.core.network;

import dagger.internal.Factory;

public final class FishHunterNetwork_Factory implements Factory<FishHunterNetwork> {
  @Override
  public FishHunterNetwork get() {
    return newInstance();
  }

  public static FishHunterNetwork_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FishHunterNetwork newInstance() {
    return new FishHunterNetwork();
  }

  private static final class InstanceHolder {
    private static final FishHunterNetwork_Factory INSTANCE = new FishHunterNetwork_Factory();
  }
}
