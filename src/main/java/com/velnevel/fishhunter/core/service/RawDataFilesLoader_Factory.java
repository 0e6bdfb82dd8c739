/*
 * Creates RawDataFilesLoader objects from a Context supplied by a provider. get() resolves the
 * context at call time and newInstance builds the loader, so repeated get() calls give separate
 * loaders rather than one shared instance.
 */
package com.velnevel.fishhunter.core.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RawDataFilesLoader_Factory implements Factory<RawDataFilesLoader> {
  private final Provider<Context> contextProvider;

  public RawDataFilesLoader_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RawDataFilesLoader get() {
    return newInstance(contextProvider.get());
  }

  public static RawDataFilesLoader_Factory create(Provider<Context> contextProvider) {
    return new RawDataFilesLoader_Factory(contextProvider);
  }

  public static RawDataFilesLoader newInstance(Context context) {
    return new RawDataFilesLoader(context);
  }
}
