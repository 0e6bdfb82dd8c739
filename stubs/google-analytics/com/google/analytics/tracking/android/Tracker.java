// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.Tracker (a downloadable jar, served by no registry).
package com.google.analytics.tracking.android;

import android.util.Log;

/** Hits go to logcat (tag GAV2), as the SDK's debug mode shows them; there is no analytics server here. */
public class Tracker {
    private static final String TAG = "GAV2";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendView(String appScreen) {
        Log.v(TAG, trackingId + " appview: " + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.v(TAG, trackingId + " event: " + category + " / " + action + " / " + label + " / " + value);
    }
}
