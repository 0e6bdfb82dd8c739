/*
 * Supplies the Window of the Activity given by its provider, through
 * JankStatsModule.INSTANCE.providesWindow. It throws a NullPointerException if that method returns
 * null.
 */
package com.velnevel.fishhunter.core.di;

import android.app.Activity;
import android.view.Window;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JankStatsModule_ProvidesWindowFactory implements Factory<Window> {
  private final Provider<Activity> activityProvider;

  public JankStatsModule_ProvidesWindowFactory(Provider<Activity> activityProvider) {
    this.activityProvider = activityProvider;
  }

  @Override
  public Window get() {
    // The Activity is fetched at call time, so each get() uses whatever Activity the provider
    // returns then.
    return providesWindow(activityProvider.get());
  }

  public static JankStatsModule_ProvidesWindowFactory create(Provider<Activity> activityProvider) {
    return new JankStatsModule_ProvidesWindowFactory(activityProvider);
  }

  public static Window providesWindow(Activity activity) {
    return Preconditions.checkNotNullFromProvides(JankStatsModule.INSTANCE.providesWindow(activity));
  }
}
