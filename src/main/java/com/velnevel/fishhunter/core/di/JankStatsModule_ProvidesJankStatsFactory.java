/*
 * Builds a JankStats instance from a Window and a JankStats.OnFrameListener. Each comes from its
 * own Provider when get() runs, and both are handed to JankStatsModule.INSTANCE.providesJankStats.
 */
package com.velnevel.fishhunter.core.di;

import android.view.Window;

import androidx.metrics.performance.JankStats;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class JankStatsModule_ProvidesJankStatsFactory implements Factory<JankStats> {
  private final Provider<Window> windowProvider;

  private final Provider<JankStats.OnFrameListener> frameListenerProvider;

  public JankStatsModule_ProvidesJankStatsFactory(Provider<Window> windowProvider,
      Provider<JankStats.OnFrameListener> frameListenerProvider) {
    this.windowProvider = windowProvider;
    this.frameListenerProvider = frameListenerProvider;
  }

  @Override
  public JankStats get() {
    // Java evaluates arguments left to right, so the window provider is asked before the listener
    // provider. Each call to get() asks both of them again.
    return providesJankStats(windowProvider.get(), frameListenerProvider.get());
  }

  public static JankStatsModule_ProvidesJankStatsFactory create(Provider<Window> windowProvider,
      Provider<JankStats.OnFrameListener> frameListenerProvider) {
    return new JankStatsModule_ProvidesJankStatsFactory(windowProvider, frameListenerProvider);
  }

  public static JankStats providesJankStats(Window window,
      JankStats.OnFrameListener frameListener) {
    // If the module method returns null, this throws a NullPointerException.
    return Preconditions.checkNotNullFromProvides(JankStatsModule.INSTANCE.providesJankStats(window, frameListener));
  }
}
