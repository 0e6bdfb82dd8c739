/*
 * Supplies the JankStats.OnFrameListener from JankStatsModule.INSTANCE. The factory has no inputs,
 * so one shared factory object serves every request.
 */
package com.velnevel.fishhunter.core.di;

import androidx.metrics.performance.JankStats;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JankStatsModule_ProvidesOnFrameListenerFactory implements Factory<JankStats.OnFrameListener> {
  @Override
  public JankStats.OnFrameListener get() {
    return providesOnFrameListener();
  }

  public static JankStatsModule_ProvidesOnFrameListenerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static JankStats.OnFrameListener providesOnFrameListener() {
    return Preconditions.checkNotNullFromProvides(JankStatsModule.INSTANCE.providesOnFrameListener());
  }

  /**
   * The JVM initializes this nested class on the first call to create(), so the single factory is
   * built once, and only when first needed.
   */
  private static final class InstanceHolder {
    private static final JankStatsModule_ProvidesOnFrameListenerFactory INSTANCE = new JankStatsModule_ProvidesOnFrameListenerFactory();
  }
}
