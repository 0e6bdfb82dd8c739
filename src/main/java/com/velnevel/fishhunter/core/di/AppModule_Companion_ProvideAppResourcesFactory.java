/*
 * Supplies the app's Resources by passing the Application from its provider to
 * AppModule.Companion.provideAppResources and rejecting a null result.
 */
package com.velnevel.fishhunter.core.di;

import android.app.Application;
import android.content.res.Resources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_Companion_ProvideAppResourcesFactory implements Factory<Resources> {
  private final Provider<Application> applicationProvider;

  public AppModule_Companion_ProvideAppResourcesFactory(
      Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Resources get() {
    return provideAppResources(applicationProvider.get());
  }

  public static AppModule_Companion_ProvideAppResourcesFactory create(
      Provider<Application> applicationProvider) {
    return new AppModule_Companion_ProvideAppResourcesFactory(applicationProvider);
  }

  public static Resources provideAppResources(Application application) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // get() never hands back a null Resources.
    return Preconditions.checkNotNullFromProvides(AppModule.Companion.provideAppResources(application));
  }
}
