/*
 * Sends only error and warning log calls to Crashlytics, keeping priority, tag and message but not
 * the throwable.
 */
package com.velnevel.fishhunter.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

public class ReleaseTree extends Timber.Tree {
    @Override protected void log(int priority, String tag, String message, Throwable t) {
        if (priority == Log.ERROR || priority == Log.WARN) {
            Crashlytics.log(priority, tag, message);
        }
    }
}
