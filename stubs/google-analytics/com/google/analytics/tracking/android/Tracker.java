// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.Tracker (a downloadable jar, served by no registry).
package com.google.analytics.tracking.android;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }
}
