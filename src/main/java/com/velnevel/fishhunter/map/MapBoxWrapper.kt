/*
 * Starts Mapbox after installing FhLibraryLoader as its native library loader, then creates the
 * Mapbox instance with the access token from string resources.
 */
package com.velnevel.fishhunter.map

import android.content.Context

import com.velnevel.fishhunter.R
import com.velnevel.fishhunter.utils.FhLibraryLoader
import com.mapbox.mapboxsdk.LibraryLoader
import com.mapbox.mapboxsdk.Mapbox

object MapBoxWrapper {

    @JvmStatic
    fun start(context: Context) {
        // Set before Mapbox.getInstance, so Mapbox native library loads go through ReLinker.
        LibraryLoader.setLibraryLoader(FhLibraryLoader(context))
        Mapbox.getInstance(
            context, context.getString(R.string.mapbox_access_token)
        )
    }

}
