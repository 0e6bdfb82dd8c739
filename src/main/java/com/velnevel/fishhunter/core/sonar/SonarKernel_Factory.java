/*
 * Constructs a SonarKernel for Dagger from twelve providers: connection details (IP and MAC
 * address), session and recording settings, configuration, a SonarData array, a SonarView, and
 * collaborators for device state, local storage and kernel callbacks. get() resolves all twelve in
 * parameter order, and newInstance hands them straight to the SonarKernel constructor. Each get()
 * therefore yields a new kernel with freshly requested dependencies.
 */
package com.velnevel.fishhunter.core.sonar;

import com.velnevel.fishhunter.core.service.LocalStoreUpdater;
import com.velnevel.fishhunter.data.SonarView;
import com.velnevel.fishhunter.feature.sonar.sonarview.DeviceStateUpdater;
import com.velnevel.fishhunter.feature.sonar.sonarview.SonarConfigData;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SonarKernel_Factory implements Factory<SonarKernel> {
  /**
   * Three providers share the type String (IP, MAC address, session name) and two share Boolean,
   * so the compiler cannot catch them being swapped. Their order in the constructor, create and
   * newInstance must stay aligned with the SonarKernel constructor.
   */
  private final Provider<String> sonarIpProvider;

  /**
   * Unboxed to int when get() calls newInstance, so a null from this provider raises
   * NullPointerException.
   */
  private final Provider<Integer> maxNumberOfTransducersRequiredProvider;

  private final Provider<Boolean> isStartRecordingProvider;

  private final Provider<SonarConfigData> sonarConfigDataProvider;

  /**
   * This factory passes the array reference the provider returns without copying it.
   */
  private final Provider<SonarData[]> sonarDataArrayProvider;

  private final Provider<SonarView> sonarViewProvider;

  /**
   * Unboxed to boolean like isStartRecording. Either Boolean provider returning null makes get()
   * fail before construction.
   */
  private final Provider<Boolean> isDebugWifiModeProvider;

  private final Provider<String> sonarMacAddressProvider;

  private final Provider<String> sessionNameProvider;

  private final Provider<DeviceStateUpdater> deviceStateUpdaterProvider;

  private final Provider<LocalStoreUpdater> localStoreUpdaterProvider;

  private final Provider<KernelCallback> kernelCallbackProvider;

  public SonarKernel_Factory(Provider<String> sonarIpProvider,
      Provider<Integer> maxNumberOfTransducersRequiredProvider,
      Provider<Boolean> isStartRecordingProvider, Provider<SonarConfigData> sonarConfigDataProvider,
      Provider<SonarData[]> sonarDataArrayProvider, Provider<SonarView> sonarViewProvider,
      Provider<Boolean> isDebugWifiModeProvider, Provider<String> sonarMacAddressProvider,
      Provider<String> sessionNameProvider,
      Provider<DeviceStateUpdater> deviceStateUpdaterProvider,
      Provider<LocalStoreUpdater> localStoreUpdaterProvider,
      Provider<KernelCallback> kernelCallbackProvider) {
    this.sonarIpProvider = sonarIpProvider;
    this.maxNumberOfTransducersRequiredProvider = maxNumberOfTransducersRequiredProvider;
    this.isStartRecordingProvider = isStartRecordingProvider;
    this.sonarConfigDataProvider = sonarConfigDataProvider;
    this.sonarDataArrayProvider = sonarDataArrayProvider;
    this.sonarViewProvider = sonarViewProvider;
    this.isDebugWifiModeProvider = isDebugWifiModeProvider;
    this.sonarMacAddressProvider = sonarMacAddressProvider;
    this.sessionNameProvider = sessionNameProvider;
    this.deviceStateUpdaterProvider = deviceStateUpdaterProvider;
    this.localStoreUpdaterProvider = localStoreUpdaterProvider;
    this.kernelCallbackProvider = kernelCallbackProvider;
  }

  @Override
  public SonarKernel get() {
    // Arguments are evaluated left to right, so the providers are queried in declaration order,
    // and an exception from one stops the rest from being asked.
    return newInstance(sonarIpProvider.get(), maxNumberOfTransducersRequiredProvider.get(), isStartRecordingProvider.get(), sonarConfigDataProvider.get(), sonarDataArrayProvider.get(), sonarViewProvider.get(), isDebugWifiModeProvider.get(), sonarMacAddressProvider.get(), sessionNameProvider.get(), deviceStateUpdaterProvider.get(), localStoreUpdaterProvider.get(), kernelCallbackProvider.get());
  }

  /**
   * Only wraps the providers. No provider is called until get() runs, so creating the factory
   * requests none of the dependencies.
   */
  public static SonarKernel_Factory create(Provider<String> sonarIpProvider,
      Provider<Integer> maxNumberOfTransducersRequiredProvider,
      Provider<Boolean> isStartRecordingProvider, Provider<SonarConfigData> sonarConfigDataProvider,
      Provider<SonarData[]> sonarDataArrayProvider, Provider<SonarView> sonarViewProvider,
      Provider<Boolean> isDebugWifiModeProvider, Provider<String> sonarMacAddressProvider,
      Provider<String> sessionNameProvider,
      Provider<DeviceStateUpdater> deviceStateUpdaterProvider,
      Provider<LocalStoreUpdater> localStoreUpdaterProvider,
      Provider<KernelCallback> kernelCallbackProvider) {
    return new SonarKernel_Factory(sonarIpProvider, maxNumberOfTransducersRequiredProvider, isStartRecordingProvider, sonarConfigDataProvider, sonarDataArrayProvider, sonarViewProvider, isDebugWifiModeProvider, sonarMacAddressProvider, sessionNameProvider, deviceStateUpdaterProvider, localStoreUpdaterProvider, kernelCallbackProvider);
  }

  public static SonarKernel newInstance(String sonarIp, int maxNumberOfTransducersRequired,
      boolean isStartRecording, SonarConfigData sonarConfigData, SonarData[] sonarDataArray,
      SonarView sonarView, boolean isDebugWifiMode, String sonarMacAddress, String sessionName,
      DeviceStateUpdater deviceStateUpdater, LocalStoreUpdater localStoreUpdater,
      KernelCallback kernelCallback) {
    return new SonarKernel(sonarIp, maxNumberOfTransducersRequired, isStartRecording, sonarConfigData, sonarDataArray, sonarView, isDebugWifiMode, sonarMacAddress, sessionName, deviceStateUpdater, localStoreUpdater, kernelCallback);
  }
}
