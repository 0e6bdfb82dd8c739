/*
 * Builds ChooseSonarViewModel for Dagger. Each get() call takes one IBluetoothHandler from the
 * stored provider and passes it to the view model's constructor. The static create and newInstance
 * methods build the factory or the view model without an injector.
 */
package com.velnevel.fishhunter.feature.addsonar.choosesonar;

import com.velnevel.fishhunter.core.service.IBluetoothHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChooseSonarViewModel_Factory implements Factory<ChooseSonarViewModel> {
  private final Provider<IBluetoothHandler> bluetoothHandlerProvider;

  public ChooseSonarViewModel_Factory(Provider<IBluetoothHandler> bluetoothHandlerProvider) {
    this.bluetoothHandlerProvider = bluetoothHandlerProvider;
  }

  @Override
  public ChooseSonarViewModel get() {
    // Nothing is cached here, so every call asks the provider again and returns a new view model.
    return newInstance(bluetoothHandlerProvider.get());
  }

  public static ChooseSonarViewModel_Factory create(
      Provider<IBluetoothHandler> bluetoothHandlerProvider) {
    return new ChooseSonarViewModel_Factory(bluetoothHandlerProvider);
  }

  /**
   * Skips the provider and uses the handler it is given, which lets callers supply their own.
   */
  public static ChooseSonarViewModel newInstance(IBluetoothHandler bluetoothHandler) {
    return new ChooseSonarViewModel(bluetoothHandler);
  }
}
