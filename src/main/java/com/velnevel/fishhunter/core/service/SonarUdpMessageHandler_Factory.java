/*
 * Builds SonarUdpMessageHandler objects for Dagger from two providers: one yielding a
 * WeakReference to a SonarKernel and one yielding a KernelCallback. get() resolves both, the
 * kernel reference first, and newInstance passes them to the constructor, creating a new handler
 * on each call.
 */
package com.velnevel.fishhunter.core.service;

import com.velnevel.fishhunter.core.sonar.KernelCallback;
import com.velnevel.fishhunter.core.sonar.SonarKernel;

import dagger.internal.Factory;

import java.lang.ref.WeakReference;

import javax.inject.Provider;

public final class SonarUdpMessageHandler_Factory implements Factory<SonarUdpMessageHandler> {
  /**
   * The kernel arrives only through a WeakReference, so the handler does not by itself keep the
   * SonarKernel reachable. The referent may already be cleared when the handler reads it.
   */
  private final Provider<WeakReference<SonarKernel>> weakSonarKernelProvider;

  private final Provider<KernelCallback> kernelCallbackProvider;

  public SonarUdpMessageHandler_Factory(
      Provider<WeakReference<SonarKernel>> weakSonarKernelProvider,
      Provider<KernelCallback> kernelCallbackProvider) {
    this.weakSonarKernelProvider = weakSonarKernelProvider;
    this.kernelCallbackProvider = kernelCallbackProvider;
  }

  @Override
  public SonarUdpMessageHandler get() {
    return newInstance(weakSonarKernelProvider.get(), kernelCallbackProvider.get());
  }

  public static SonarUdpMessageHandler_Factory create(
      Provider<WeakReference<SonarKernel>> weakSonarKernelProvider,
      Provider<KernelCallback> kernelCallbackProvider) {
    return new SonarUdpMessageHandler_Factory(weakSonarKernelProvider, kernelCallbackProvider);
  }

  public static SonarUdpMessageHandler newInstance(WeakReference<SonarKernel> weakSonarKernel,
      KernelCallback kernelCallback) {
    return new SonarUdpMessageHandler(weakSonarKernel, kernelCallback);
  }
}
