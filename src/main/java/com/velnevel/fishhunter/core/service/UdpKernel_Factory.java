/*
 * Assembles a UdpKernel from seven providers: transducer count, sonar configuration, sonar IP, an
 * Android Handler, a debug Wi-Fi flag, a DeviceStateUpdater and a KernelCallback. get() resolves
 * every provider in constructor order, and newInstance forwards the values unchanged to the
 * UdpKernel constructor, so each get() builds a separate kernel. Argument position is the only
 * link between a provider and its constructor parameter.
 */
package com.velnevel.fishhunter.core.service;

import android.os.Handler;

import com.velnevel.fishhunter.core.sonar.KernelCallback;
import com.velnevel.fishhunter.feature.sonar.sonarview.DeviceStateUpdater;
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarConfigData;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UdpKernel_Factory implements Factory<UdpKernel> {
  /**
   * Boxed here but unboxed to int in get(). A provider returning null makes get() throw
   * NullPointerException before any kernel is built.
   */
  private final Provider<Integer> numOfTransducersProvider;

  private final Provider<SonarConfigData> sonarConfigDataProvider;

  private final Provider<String> sonarIpProvider;

  private final Provider<Handler> messageHandlerProvider;

  /**
   * Unboxed to boolean in the same way as the transducer count, so a null value here also fails
   * with NullPointerException.
   */
  private final Provider<Boolean> isDebugWifiModeProvider;

  private final Provider<DeviceStateUpdater> deviceStateUpdaterProvider;

  private final Provider<KernelCallback> kernelCallbackProvider;

  public UdpKernel_Factory(Provider<Integer> numOfTransducersProvider,
      Provider<SonarConfigData> sonarConfigDataProvider, Provider<String> sonarIpProvider,
      Provider<Handler> messageHandlerProvider, Provider<Boolean> isDebugWifiModeProvider,
      Provider<DeviceStateUpdater> deviceStateUpdaterProvider,
      Provider<KernelCallback> kernelCallbackProvider) {
    this.numOfTransducersProvider = numOfTransducersProvider;
    this.sonarConfigDataProvider = sonarConfigDataProvider;
    this.sonarIpProvider = sonarIpProvider;
    this.messageHandlerProvider = messageHandlerProvider;
    this.isDebugWifiModeProvider = isDebugWifiModeProvider;
    this.deviceStateUpdaterProvider = deviceStateUpdaterProvider;
    this.kernelCallbackProvider = kernelCallbackProvider;
  }

  @Override
  public UdpKernel get() {
    // Java evaluates these arguments left to right, so the providers are asked in declaration
    // order. If one throws, the providers after it are never called.
    return newInstance(numOfTransducersProvider.get(), sonarConfigDataProvider.get(), sonarIpProvider.get(), messageHandlerProvider.get(), isDebugWifiModeProvider.get(), deviceStateUpdaterProvider.get(), kernelCallbackProvider.get());
  }

  public static UdpKernel_Factory create(Provider<Integer> numOfTransducersProvider,
      Provider<SonarConfigData> sonarConfigDataProvider, Provider<String> sonarIpProvider,
      Provider<Handler> messageHandlerProvider, Provider<Boolean> isDebugWifiModeProvider,
      Provider<DeviceStateUpdater> deviceStateUpdaterProvider,
      Provider<KernelCallback> kernelCallbackProvider) {
    return new UdpKernel_Factory(numOfTransducersProvider, sonarConfigDataProvider, sonarIpProvider, messageHandlerProvider, isDebugWifiModeProvider, deviceStateUpdaterProvider, kernelCallbackProvider);
  }

  public static UdpKernel newInstance(int numOfTransducers, SonarConfigData sonarConfigData,
      String sonarIp, Handler messageHandler, boolean isDebugWifiMode,
      DeviceStateUpdater deviceStateUpdater, KernelCallback kernelCallback) {
    return new UdpKernel(numOfTransducers, sonarConfigData, sonarIp, messageHandler, isDebugWifiMode, deviceStateUpdater, kernelCallback);
  }
}
