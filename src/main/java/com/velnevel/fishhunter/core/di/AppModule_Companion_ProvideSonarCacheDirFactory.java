/*
 * Supplies a File for the sonar cache directory by passing the Application from its provider to
 * AppModule.Companion.provideSonarCacheDir. get() asks the provider again on every call.
 */
package com.velnevel.fishhunter.core.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

public final class AppModule_Companion_ProvideSonarCacheDirFactory implements Factory<File> {
  private final Provider<Application> applicationProvider;

  public AppModule_Companion_ProvideSonarCacheDirFactory(
      Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public File get() {
    return provideSonarCacheDir(applicationProvider.get());
  }

  public static AppModule_Companion_ProvideSonarCacheDirFactory create(
      Provider<Application> applicationProvider) {
    return new AppModule_Companion_ProvideSonarCacheDirFactory(applicationProvider);
  }

  public static File provideSonarCacheDir(Application application) {
    // A null from the module method ends in a NullPointerException here, not in a null File being
    // returned.
    return Preconditions.checkNotNullFromProvides(AppModule.Companion.provideSonarCacheDir(application));
  }
}
