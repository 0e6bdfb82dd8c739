/*
 * Per-activity Hilt bindings that feed one another: the activity gives its window, and
 * providesJankStats creates JankStats already tracking that window, reporting each frame to a
 * listener that logs only frames marked as janky, at verbose level.
 */
package com.velnevel.fishhunter.core.di

import android.app.Activity
import android.view.Window
import androidx.metrics.performance.JankStats
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import timber.log.Timber

/**
 * Frame tracking of an activity's window; janky frames are logged.
 */
@Module
@InstallIn(ActivityComponent::class)
object JankStatsModule {
    @Provides
    fun providesOnFrameListener(): JankStats.OnFrameListener = JankStats.OnFrameListener { frameData ->
        if (frameData.isJank) {
            Timber.v("Jank frame: $frameData")
        }
    }

    @Provides
    fun providesWindow(activity: Activity): Window = activity.window

    @Provides
    fun providesJankStats(window: Window, frameListener: JankStats.OnFrameListener): JankStats =
        JankStats.createAndTrack(window, frameListener)
}
