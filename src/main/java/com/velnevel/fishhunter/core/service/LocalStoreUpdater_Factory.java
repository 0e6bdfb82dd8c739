/*
 * Supplies LocalStoreUpdater instances to Dagger. get() pulls a RawDataFilesLoader from the held
 * provider and hands it to newInstance, which calls the constructor. Nothing is cached, so every
 * get() yields a new updater after a fresh provider lookup.
 */
package com.velnevel.fishhunter.core.service;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalStoreUpdater_Factory implements Factory<LocalStoreUpdater> {
  private final Provider<RawDataFilesLoader> rawDataFilesLoaderProvider;

  public LocalStoreUpdater_Factory(Provider<RawDataFilesLoader> rawDataFilesLoaderProvider) {
    this.rawDataFilesLoaderProvider = rawDataFilesLoaderProvider;
  }

  @Override
  public LocalStoreUpdater get() {
    return newInstance(rawDataFilesLoaderProvider.get());
  }

  public static LocalStoreUpdater_Factory create(
      Provider<RawDataFilesLoader> rawDataFilesLoaderProvider) {
    return new LocalStoreUpdater_Factory(rawDataFilesLoaderProvider);
  }

  public static LocalStoreUpdater newInstance(RawDataFilesLoader rawDataFilesLoader) {
    return new LocalStoreUpdater(rawDataFilesLoader);
  }
}
