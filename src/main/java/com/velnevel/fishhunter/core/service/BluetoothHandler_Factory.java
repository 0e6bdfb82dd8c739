/*
 * Builds a BluetoothHandler from an Application obtained through a Provider. Each get() call asks
 * the provider again and constructs a new handler, so this factory never holds on to a single
 * instance.
 */
package com.velnevel.fishhunter.core.service;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BluetoothHandler_Factory implements Factory<BluetoothHandler> {
  private final Provider<Application> applicationProvider;

  public BluetoothHandler_Factory(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public BluetoothHandler get() {
    return newInstance(applicationProvider.get());
  }

  public static BluetoothHandler_Factory create(Provider<Application> applicationProvider) {
    return new BluetoothHandler_Factory(applicationProvider);
  }

  public static BluetoothHandler newInstance(Application application) {
    return new BluetoothHandler(application);
  }
}
