/*
 * Sends screen views and click events to the application's Google Analytics tracker, read afresh
 * on every call.
 */
package com.velnevel.fishhunter.v2.utils

import com.velnevel.fishhunter.v2.FishHunterApplication

object GoogleAnalyticsHelper {

    private val tracker
        get() = FishHunterApplication.instance.googleAnalyticsTracker

    fun logScreen(screenName: String) {
        tracker.sendView(screenName)
    }

    fun logClickEvent(category: String, action: String) {
        tracker.sendEvent(category, action, null, null)
    }
}
