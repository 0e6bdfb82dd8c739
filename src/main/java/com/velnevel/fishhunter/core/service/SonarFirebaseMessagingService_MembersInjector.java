/*
 * Fills the registerDeviceRepository field of a SonarFirebaseMessagingService that already exists,
 * instead of constructing the service. injectMembers fetches a repository from the provider and
 * passes it to the static injectRegisterDeviceRepository, which writes the field directly.
 */
package com.velnevel.fishhunter.core.service;

import com.velnevel.fishhunter.core.repository.RegisterDeviceRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SonarFirebaseMessagingService_MembersInjector implements MembersInjector<SonarFirebaseMessagingService> {
  private final Provider<RegisterDeviceRepository> registerDeviceRepositoryProvider;

  public SonarFirebaseMessagingService_MembersInjector(
      Provider<RegisterDeviceRepository> registerDeviceRepositoryProvider) {
    this.registerDeviceRepositoryProvider = registerDeviceRepositoryProvider;
  }

  public static MembersInjector<SonarFirebaseMessagingService> create(
      Provider<RegisterDeviceRepository> registerDeviceRepositoryProvider) {
    return new SonarFirebaseMessagingService_MembersInjector(registerDeviceRepositoryProvider);
  }

  @Override
  public void injectMembers(SonarFirebaseMessagingService instance) {
    injectRegisterDeviceRepository(instance, registerDeviceRepositoryProvider.get());
  }

  /**
   * Writes the field by plain assignment, so the field must stay visible from this package.
   * Calling it again replaces the repository set earlier.
   */
  public static void injectRegisterDeviceRepository(SonarFirebaseMessagingService instance,
      RegisterDeviceRepository registerDeviceRepository) {
    instance.registerDeviceRepository = registerDeviceRepository;
  }
}
