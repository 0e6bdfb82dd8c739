/*
 * Builds a GetHelpRepository from a FishHunterNetworkService taken from its provider. create()
 * wraps a provider in a new factory, get() resolves the service and calls newInstance, and
 * newInstance only calls the constructor.
 */
package com.velnevel.fishhunter.core.repository;

import com.velnevel.fishhunter.core.network.FishHunterNetworkService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetHelpRepository_Factory implements Factory<GetHelpRepository> {
  private final Provider<FishHunterNetworkService> networkServiceProvider;

  public GetHelpRepository_Factory(Provider<FishHunterNetworkService> networkServiceProvider) {
    this.networkServiceProvider = networkServiceProvider;
  }

  @Override
  public GetHelpRepository get() {
    return newInstance(networkServiceProvider.get());
  }

  public static GetHelpRepository_Factory create(
      Provider<FishHunterNetworkService> networkServiceProvider) {
    return new GetHelpRepository_Factory(networkServiceProvider);
  }

  /**
   * Can be used on its own with a service already in hand, without a factory or provider.
   */
  public static GetHelpRepository newInstance(FishHunterNetworkService networkService) {
    return new GetHelpRepository(networkService);
  }
}
