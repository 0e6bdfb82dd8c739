/*
 * Builds navigation route strings for opening the web view.
 */
package com.velnevel.fishhunter.feature.webview

import android.net.Uri

object WebViewDestination {
    fun createNavigationRoute(title: String, url: String): String {
        // Uri.encode escapes slashes too, so a title like "a/b" stays one route segment.
        val encodedTitle = Uri.encode(title)
        val encodedUrl = Uri.encode(url)
        return "webview/$encodedTitle/$encodedUrl"
    }
}
