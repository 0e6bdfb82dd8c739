/*
 * Builds SearchDeviceViewModel for Dagger from a provider of the concrete BluetoothHandler class,
 * not an interface. get() pulls a handler and passes it to the constructor, and the static methods
 * build the factory or the view model directly.
 */
package com.velnevel.fishhunter.feature.addsonar.searchdevice;

import com.velnevel.fishhunter.core.service.BluetoothHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchDeviceViewModel_Factory implements Factory<SearchDeviceViewModel> {
  private final Provider<BluetoothHandler> bluetoothHandlerProvider;

  public SearchDeviceViewModel_Factory(Provider<BluetoothHandler> bluetoothHandlerProvider) {
    this.bluetoothHandlerProvider = bluetoothHandlerProvider;
  }

  @Override
  public SearchDeviceViewModel get() {
    // No caching: every call asks the provider again and returns a fresh view model.
    return newInstance(bluetoothHandlerProvider.get());
  }

  public static SearchDeviceViewModel_Factory create(
      Provider<BluetoothHandler> bluetoothHandlerProvider) {
    return new SearchDeviceViewModel_Factory(bluetoothHandlerProvider);
  }

  /**
   * Takes a ready handler and bypasses the provider entirely.
   */
  public static SearchDeviceViewModel newInstance(BluetoothHandler bluetoothHandler) {
    return new SearchDeviceViewModel(bluetoothHandler);
  }
}
